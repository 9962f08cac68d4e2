/*
 * Checks ShopViewModel against GameServerStub. The shop must load, and the free video pack must
 * ask for a video. A coin purchase must lower the player's coins and mark the item bought, and an
 * item dearer than the coins left must change nothing. The start helper loads settings, binds a
 * fresh AppViewModel, points ApiClient at the stub and runs initialize, which leaves a player in
 * the model. The second test checks that every named avatar and reaction id has a picture.
 */
package app.shop

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.images.ImageResources
import app.network.ApiClient
import app.prefs.GameSettings
import app.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GameServerStub

@RunWith(RobolectricTestRunner::class)
class ShopViewModelTest {
    /**
     * Started with the test object and stopped after each test.
     */
    private val stub = GameServerStub().start()

    @After
    fun tearDown() {
        stub.stop()
    }

    private suspend fun start(): AppViewModel {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        GameSettings.getInstance().initPreferences(activity)
        AppViewModel.instance = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[AppViewModel::class.java]
        ApiClient.getInstance().baseUrl = stub.url
        // Leaves a player from the stub in the model; the tests read its coins and picture.
        AppViewModel.instance.initialize(false)
        return AppViewModel.instance
    }

    @Test
    fun shopOpensWithoutStoreThenBuysWithCoinsOnlyWhatThePlayerCanPay() = runBlocking {
        val app = start()
        val coins = app.player.value!!.coins

        // No store answers here: the shop still opens, with the free video pack last.
        val shop = ShopViewModel()
        shop.loadShop()
        // Runs what is pending on the main looper before loading and the item lists are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shop.loading.value)
        val free = shop.coinItems.value.last()
        assertEquals("ixdaza.shop.coins.5", free.id)
        shop.selectItem(free)
        assertEquals(ShopViewModel.PurchaseState.AskVideo, shop.getPurchaseState().value)
        // Dismissed, so the later buys start with no purchase dialog pending.
        shop.dismissPurchase()

        val avatar = shop.pieceItems.value.first { it.id == "p25" }
        shop.buy(avatar)
        // The price comes off the player's coins as returned by the stub.
        assertEquals(coins - avatar.price, app.player.value!!.coins)
        assertTrue(shop.pieceItems.value.first { it.id == "p25" }.isBought)

        // An item dearer than the coins left is refused before any call.
        val dear = shop.pieceItems.value.first { it.price > app.player.value!!.coins }
        shop.buy(dear)
        // Coins still equal the first balance minus the avatar's price.
        assertEquals(coins - avatar.price, app.player.value!!.coins)
        assertFalse(shop.pieceItems.value.first { it.id == dear.id }.isBought)
    }

    /** Every avatar and reaction that the shop or the server (a player's, a bot's) names has its picture. */
    @Test
    fun everyAvatarAndReactionNamedHasAPicture() = runBlocking {
        val app = start()
        val shop = ShopViewModel()
        shop.loadShop()
        val ids = (shop.pieceItems.value + shop.badgeItems.value).map { it.id } + listOf(app.player.value!!.picture, "p2")
        // avatarRes gives a negative value for an id it cannot match, so the list of such ids must
        // be empty.
        assertEquals(listOf<String>(), ids.filter { ImageResources.avatarRes(it, app.app) < 0 })
    }
}
