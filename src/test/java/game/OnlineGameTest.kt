/*
 * Drives MainActivity end to end under Robolectric against a GameServerStub running in the same
 * process, so the app's requests really travel over HTTP and WebSocket. Each test starts its own
 * server, points ApiClient at it and builds the activity. It then polls with until, which advances
 * the paused main looper while OkHttp and the stub's timer work on their own threads. Helpers
 * enter a game the way the Online and Waiting screens do, hand the app's seat to its AI to finish
 * a game, press Compose buttons in dialogs, and act as a second user through raw calls and a
 * socket. Server state outlives restart().
 */
package game

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.core.RulesHolder
import app.ixdaza.multiplayer.IxdazaRules
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.network.ApiClient
import app.tournament.TournamentViewModel
import app.ui.AppViewModel
import app.ui.AppViewModel.AppScreen
import card.BoardState
import com.google.gson.Gson
import com.velteno.ixdaza.MainActivity
import engine.ActionType
import engine.GameAction
import ixdaza.game.PlayerType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.GameServerStub
import ui.privategame.PrivateGameViewModel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Online play on the screen, through the app's own client, against the server stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
class OnlineGameTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port;
     * with publicFillSeconds at 0 a public room fills its empty seats with AI as soon as the first
     * player sits.
     */
    private val server = GameServerStub().start().also { it.publicFillSeconds = 0 }
    /**
     * Getters, so each use reads the current singletons and never an object captured before
     * restart() or a new game.
     */
    private val app get() = AppViewModel.instance
    private val deal get() = Game.instance.deal as MultiplayerIxdazaGame
    private lateinit var controller: ActivityController<MainActivity>

    /** The app, pointed at the stand-in, starts, registers and shows Home. */
    @Before
    fun start() {
        // Must come before the activity is built, so registration already goes to the stub.
        ApiClient.getInstance().baseUrl = server.url
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { app.scene.value == AppScreen.Home && app.player.value != null }
    }

    @After
    fun tearDown() = server.stop()

    /** The app is closed, then started again. */
    private fun restart() {
        // The server keeps running, so the account, rooms and tournament entries survive into the
        // next start().
        controller.pause().stop().destroy()
        start()
    }

    private fun until(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        // Each pass advances the main looper by 100 ms of its own clock, then sleeps 10 ms of real
        // time so network threads can post their work; the deadline is real time, 30 seconds
        // giving 30,000 ms.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // done runs once more here, so a lambda with side effects, as in playToTheEnd, is called
        // one extra time.
        assertTrue(done())
    }

    private fun hand() = Game.instance.boardViewModel?.boardCards().orEmpty()
        .filter { it.phase == BoardState.TurnPhase.Hand }.map { it.card() }

    /** Online → Play, as its buttons do: the game screen shows the room's deal with seat 0's hand. */
    private fun play() {
        app.navigateTo(AppScreen.Online)
        app.navigateTo(AppScreen.Waiting)
        // Compared as sets, so the board's order does not matter; this also waits until the board
        // shows the dealt hand.
        until { app.scene.value == AppScreen.Game && hand().isNotEmpty() && hand().toSet() == deal.players[0].hand.cards.toSet() }
    }

    /** Seat 0's moves are left to its AI and this round ends the game: the host waits, then sees the final score. */
    private fun playToTheEnd() {
        // After the type change, a Ready action for seat 0 goes to playerChanged, and a target of
        // 1 point lets the first round end the game.
        deal.players[0].type = PlayerType.AI
        deal.playerChanged(GameAction(ActionType.Ready, 0))
        (Game.instance.rules as IxdazaRules).targetPoints = 1
        var waited = false
        // The waiting flag may be true only for a while, so each poll ORs it into waited; a
        // waiting phase shorter than one poll would be missed.
        until(120) { waited = waited || Game.instance.viewModel!!.waiting.value; Game.instance.viewModel!!.gameOver.value }
        assertTrue(waited)
    }

    private fun clickInDialog(text: String) {
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Walks the dialog's view tree depth first to reach the Compose view that implements
        // ViewRootForTest.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val root = views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is ViewRootForTest } as ViewRootForTest
        // Takes the first merged semantics node whose text exactly matches and runs its click
        // action; it throws if no node matches or the node has no action.
        root.semanticsOwner.getAllSemanticsNodes(true).first {
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true
        }.config[SemanticsActions.OnClick].action!!()
        until { !ShadowDialog.getLatestDialog().isShowing }
    }

    /** Another person, on the stand-in through a plain client: an account, requests, a room's socket. */
    private inner class Person {
        /**
         * Properties initialise in order, so http and the empty token exist before id registers;
         * the returned access token then authorises later calls.
         */
        private val http = OkHttpClient()
        private var token = ""
        /**
         * Written on OkHttp's socket thread and read on the test thread.
         */
        val events = CopyOnWriteArrayList<Any?>()
        val id = (call("POST", "auth/register", mapOf("device_name" to "Ann", "country" to "FR")) as Map<*, *>)
            .let { token = it["access_token"] as String; it["id"] as String }

        /**
         * The raw token goes in Authorization; GET sends no body. Gson parses the reply into plain
         * maps, lists and doubles, so callers cast to Map<*, *> or List<*>.
         */
        fun call(method: String, path: String, body: Any? = null): Any? = http.newCall(Request.Builder().url(server.url + path)
            .header("Authorization", token).method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
            .build()).execute().use { Gson().fromJson(it.body!!.string(), Any::class.java) }

        fun join(host: String): WebSocket = http.newWebSocket(Request.Builder().url(host).header("Authorization", token).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    events.add(Gson().fromJson(text, Map::class.java)["event"])
                }
            })
    }

    @Test
    fun aMatchWithAnotherPersonUsesTheHomeRulesPlaysToItsFinalScoreAndSendsItsResult() {
        RulesHolder.instance.setGameMode(1)
        // Ten seconds keeps Ann's room from filling with AI before the app reaches it; it must be
        // set before Ann sits, when the stub schedules the fill.
        server.publicFillSeconds = 10
        // Ann waits in a room of the Contree rules; the app, with Contree chosen on Home, finds her there.
        val ann = Person()
        // The stub joins two searches only when privacy, filter and tournament match, so this
        // filter must equal what the app sends.
        val found = ann.call("POST", "matchmaking/find", mapOf("private" to false, "slots" to 4, "filter" to "contree")) as Map<*, *>
        val socket = ann.join(found["host"] as String)
        // Ann must be seated before the app searches; single also fails unless hers is the only
        // room.
        until { server.rooms.values.single().seated.size == 1 }
        app.navigateTo(AppScreen.Online)
        app.navigateTo(AppScreen.Waiting)
        until { app.scene.value == AppScreen.Game }
        assertEquals(listOf(false, false, true, true), deal.serverPlayers.map { it.ai })
        // Ann leaves: an AI plays her seat, and the app hosts the game.
        socket.close(1000, null)
        // Her leaving passes the master role to the app, the remaining connected human.
        until { deal.isMaster }
        playToTheEnd()
        // Ann and the app are opponents: the winner's +2 and the loser's -1 kept at 0, or 1 each for a draw.
        assertEquals(2, listOf(app.player.value!!.id, ann.id).sumOf { server.players[it]!!["score"] as Int })
        assertNull(RulesHolder.instance.lastHost)
    }

    @Test
    fun theExitDialogLeavesTheGameAndPlayThenFindsANewRoom() {
        play()
        val left = deal.gameId
        // Back opens the exit dialog; Yes confirms leaving.
        controller.get().onBackPressedDispatcher.onBackPressed()
        clickInDialog("Yes")
        until { app.scene.value == AppScreen.Online }
        play()
        // A new game id shows a fresh room rather than the one it left.
        assertNotEquals(left, deal.gameId)
    }

    @Test
    fun aPrivateRoomIsCreatedJoinedByAnotherPersonFilledAndStarted() {
        val rooms = ViewModelProvider(controller.get())[PrivateGameViewModel::class.java]
        app.navigateTo(AppScreen.Online)
        app.navigateTo(AppScreen.PrivateGame)
        app.showOverlay(AppScreen.PrivateGameCreate)
        rooms.roomName.value = "Friends"
        rooms.createGame()
        until { app.scene.value == AppScreen.PrivateGameWaiting }
        val ann = Person()
        // single fails unless the app's room is the only private room listed.
        ann.join(((ann.call("GET", "matchmaking/private") as List<*>).single() as Map<*, *>)["host"] as String)
        until { rooms.players.any { it.id == ann.id } }
        // As master the app admits her; the stub then sends her a join event.
        rooms.allowPlayer(ann.id)
        until { "join" in ann.events }
        rooms.fillSlots()
        until { app.scene.value == AppScreen.Game && "start" in ann.events }
        assertEquals(listOf(false, false, true, true), deal.serverPlayers.map { it.ai })
    }

    @Test
    fun aTournamentIsJoinedPlayedRankedAndItsResultShown() {
        app.navigateTo(AppScreen.Online)
        app.navigateTo(AppScreen.Tournament)
        // Scoped to the Tournament back stack entry, as the screen's own instance.
        val tournament = ViewModelProvider(app.navController.getBackStackEntry(AppScreen.Tournament.route))[TournamentViewModel::class.java]
        until { tournament.tournament.value != null }
        tournament.register()
        until { tournament.tournament.value!!.isRegistered }
        // Its Play button.
        Game.instance.setTournamentId(tournament.tournament.value!!.id)
        app.navigateTo(AppScreen.Waiting)
        until { app.scene.value == AppScreen.Game }
        playToTheEnd()
        // The reload is detected by identity, since the new list may be equal to the shown one.
        val shown = tournament.rankPlayers.value
        tournament.loadTournamentRank(null)
        until { tournament.rankPlayers.value !== shown }
        // The app is the only entrant, so the last row is its own, with one game.
        assertEquals(1, tournament.rankPlayers.value.last().gameCount)
        // Its time is up; the app's next start brings its result home.
        server.tournamentSeconds = 0
        restart()
        until { app.overlay.value == AppScreen.TournamentResult }
        assertEquals(1, app.player.value!!.tournamentResults!!.single().rank)
    }

    @Test
    fun aGameInterruptedWhenTheAppClosedIsResumedWithItsHand() {
        play()
        val room = deal.gameId
        restart()
        play()
        // The same id shows the app resumed the room left unfinished at restart().
        assertEquals(room, deal.gameId)
    }
}
