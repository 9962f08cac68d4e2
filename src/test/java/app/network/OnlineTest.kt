/*
 * Runs the app's network client against GameServerStub. Before each test, ApiClient's base URL is
 * pointed at the stub and a fresh AppViewModel is set as the static instance. Suspending calls run
 * in runBlocking, while view models that post to the main looper are driven by awaitMain, which
 * idles Robolectric's looper in 100 ms steps. Clearing the token store and registering again
 * creates a second account on the same device, which the leaderboard and linking tests rely on.
 */
package app.network

import android.os.Looper
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import app.core.RulesHolder
import app.ixdaza.multiplayer.AppSettings
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.GameSave
import app.ixdaza.multiplayer.IxdazaRules
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.prefs.GameSettings
import app.prefs.NetworkTokenStore
import app.ui.AppViewModel
import app.ui.AppViewModel.AppScreen
import app.ui.link.LinkViewModel
import app.ui.link.LinkViewModel.LinkResult
import game.Game
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.GameServerStub
import ui.rank.RankViewModel
import waiting.WaitingViewModel
import java.time.Duration

/** The app's server client against the stand-in of the game server (stubs/). */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    /**
     * Started when the test object is made; JUnit makes one object per test, so each test has its
     * own server, stopped in tearDown.
     */
    private val server = GameServerStub().start()
    /**
     * A getter, so it always reads the model that setUp has just stored.
     */
    private val app get() = AppViewModel.instance

    @Before
    fun setUp() {
        AppViewModel.instance = AppViewModel(RuntimeEnvironment.getApplication())
        ApiClient.getInstance().baseUrl = server.url
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the main looper (where view models and the socket post) until done() or 10 s. */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper's clock and runs what is due; the sleep lets
            // network threads make progress between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Fails the test if the condition is still false at the deadline.
        assertTrue(done())
    }

    @Test
    fun newDeviceRegistersThenFetchesItsPlayer() = runBlocking {
        // On a device with no account, the first check registers it; the second, run with the
        // player cleared, must fetch the same player.
        ConnectionCheck.instance.checkConnection()
        val registered = app.player.value!!
        assertTrue(ApiClient.getInstance().account.isRegistered())
        app.player.value = null
        ConnectionCheck.instance.checkConnection()
        assertEquals(registered.id, app.player.value?.id)
    }

    @Test
    fun expiredSessionIsRefreshedThroughAuthInterceptor() = runBlocking {
        app.register()
        val store = NetworkTokenStore(app.app)
        val stale = store.getAccessToken()
        // Makes the stored access token stale on the server, so fetchPlayer only succeeds if the
        // token is refreshed, which the changed token in the store shows.
        server.expireSessions()
        val (player, error) = ApiClient.getInstance().fetchPlayer()
        assertNull(error)
        assertEquals(app.player.value?.id, player?.id)
        assertNotEquals(stale, store.getAccessToken())
    }

    @Test
    fun paywallPurchaseSpendsItsPriceInCoins() = runBlocking {
        GameSettings.getInstance().initPreferences(app.app)
        app.register()
        val coins = app.player.value!!.coins
        // paywallBuy is expected to clear this flag and to take RulesHolder's price from the
        // coins.
        app.purchaseInProgress.value = true
        app.paywallBuy()
        assertEquals(coins - RulesHolder.getInstance().price, app.player.value!!.coins)
        assertFalse(app.purchaseInProgress.value)
    }

    /** The leaderboard popup's list: the server's players by score, titled with the player's own rank. */
    @Test
    fun leaderboardRanksTheServersPlayersByScore() {
        runBlocking { app.register() }
        val leader = app.player.value!!.id
        // Dropping the tokens makes the next register create a second player, so the board holds
        // two.
        NetworkTokenStore(app.app).clearTokens()
        runBlocking { app.register() }
        // Scores are written on the stub's own records, 50 for the first player and 10 for the
        // second, so the order is fixed and the current player ranks 2.
        server.players[leader]!!["score"] = 50
        server.players[app.player.value!!.id]!!["score"] = 10
        val board = RankViewModel()
        board.reload()
        awaitMain { !board.isLoading().value }
        assertEquals(listOf(leader, app.player.value!!.id), board.players().value.map { it.id })
        assertEquals(2, board.rank().value)
    }

    private fun link(password: String): LinkResult? {
        val form = LinkViewModel()
        // Both link calls use the same email, so the second account finds it already linked to the
        // first.
        form.email.value = "ann@example.com"
        form.password.value = password
        form.link()
        awaitMain { form.result.value != null }
        return form.result.value
    }

    @Test
    fun linkingAnEmailOfAnotherAccountWithAWrongPasswordIsBadCredentials() {
        runBlocking { app.register() }
        // The first account links the email with its password; after the token reset, the second
        // account tries it with another password.
        assertEquals(LinkResult.SUCCESS, link("secret"))
        NetworkTokenStore(app.app).clearTokens()
        runBlocking { app.register() }
        assertEquals(LinkResult.BAD_CREDENTIALS, link("wrong"))
    }

    @Test
    fun matchmakingRoomStartsAnOnlineDealInTheEngine() {
        GameSettings.getInstance().initPreferences(app.app)
        AppSettings.current().load(app.app)
        // A graph with one empty composable per screen, so navigateTo can reach any route without
        // a UI.
        app.navController = NavHostController(app.app).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = AppScreen.Online.route) {
                AppScreen.values().forEach { composable(it.route) {} }
            }
        }
        // Sets the engine up with a MultiplayerIxdazaGame, the type the asserts below expect from
        // Game.instance.deal.
        Game.instance.setup(GameDeal(), IxdazaRules.instance, GameSave(), MultiplayerIxdazaGame())
        runBlocking { app.register() }
        // With no fill delay, the public room starts at once, with the other three seats held by
        // AI players, as the last assert checks.
        server.publicFillSeconds = 0
        app.navigateTo(AppScreen.Waiting)

        WaitingViewModel().startMatchMaking()
        awaitMain { app.scene.value == AppScreen.Game }

        val deal = Game.instance.deal as MultiplayerIxdazaGame
        assertTrue(Game.instance.isOnline())
        // The stub holds a single room, and its key must be the game the deal joined, with this
        // device as master.
        assertEquals(server.rooms.keys.single(), deal.gameId)
        assertTrue(deal.isMaster)
        assertEquals(listOf(false, true, true, true), deal.serverPlayers.map { it.ai })
    }
}
