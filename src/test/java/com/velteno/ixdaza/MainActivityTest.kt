/*
 * Drives the real activity under Robolectric and checks navigation, the game screen, touch
 * handling on the board and the paywall overlay. Each test builds MainActivity and then waits in
 * idleUntil until the shared AppViewModel scene and the nav controller's destination agree. Only
 * then does it act on the singletons AppViewModel.instance and Game.getInstance(). Screen content
 * is read through Compose semantics found by walking the window's view tree. Taps are either
 * dispatched as raw MotionEvents or sent by invoking a node's semantics click action.
 */
package com.velteno.ixdaza

import android.app.Activity
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.ixdaza.multiplayer.GamePlayer
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.core.InterstitialAdManager
import com.applovin.sdk.AppLovinPrivacySettings
import app.ui.AppViewModel
import engine.GameMode
import game.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Idles the main looper until the scene is reached; coroutine delays run on real time too. */
    private fun idleUntil(scene: AppViewModel.AppScreen) {
        // The wait is capped at 15 seconds of wall time, not looper time; when it runs out, the
        // asserts below fail and report the last scene seen. Sleeping between idles lets work on
        // other threads finish and post back before the next idle.
        val end = System.currentTimeMillis() + 15_000
        while (AppViewModel.instance.scene.value != scene && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(200)
        }
        // Both the view model's scene and the navigation destination's route must match, so a
        // scene change that never reached the nav graph still fails.
        assertEquals(scene, AppViewModel.instance.scene.value)
        assertEquals(scene.route, AppViewModel.instance.navController.currentDestination?.route)
    }

    /** The screen's nodes as the user reads them (texts merged into their clickable parent). */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Searches depth first and returns the first view that is a Compose test root, or null
        // when none lies under v.
        fun root(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        // The !! fails the test if the window holds no Compose content; passing true asks for
        // merged semantics, which produces the merging described above.
        return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
    }

    /**
     * True when any node's text list holds an entry equal to the resource string; a node without
     * text counts as false through the null check.
     */
    private fun shows(activity: Activity, text: Int) =
        nodes(activity).any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == activity.getString(text) } == true }

    /** No ad network and no server answer (127.0.0.1:8080): the app still goes from the splash to Home. */
    @Test
    fun theAppStartsOnTheSplashAndGoesHome() {
        // setup() takes the activity through create, start and resume, so the first scene can be
        // checked at once, before any idling.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(AppViewModel.AppScreen.Splash, AppViewModel.instance.scene.value)
        idleUntil(AppViewModel.AppScreen.Home)
    }

    /** The local menu's quick game, as its button starts it: the game screen shows the deal. */
    @Test
    fun aQuickGameOpensTheGameScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil(AppViewModel.AppScreen.Home)
        AppViewModel.instance.navigateTo(AppViewModel.AppScreen.Local)
        idleUntil(AppViewModel.AppScreen.Local)
        // The mode is set and the deal started on the Game singleton before navigating, so the
        // game screen opens onto an existing deal.
        Game.getInstance().setGameMode(GameMode.Quick)
        Game.getInstance().startNewGame()
        AppViewModel.instance.navigateTo(AppViewModel.AppScreen.Game)
        idleUntil(AppViewModel.AppScreen.Game)
        // Two more seconds of looper time let the opened screen create the game's view model,
        // which is checked next.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(Game.getInstance().viewModel)
        assertEquals(4, Game.getInstance().deal.players.size)
    }

    /** Seat 0 passes its bids; then a tap where one of its playable cards is drawn plays that card. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTapWhereAHandCardIsDrawnPlaysIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(AppViewModel.AppScreen.Home)
        Game.getInstance().startNewGame()
        AppViewModel.instance.navigateTo(AppViewModel.AppScreen.Game)
        val deal = Game.getInstance().deal
        var steps = 0
        // Loops until seat 0 has a playable card, passing for seat 0 whenever its bid controls are
        // enabled; steps++ < 400 caps the wait at 400 idles of 200 ms.
        while (deal.playableCards().isEmpty() && steps++ < 400) {
            if (Game.getInstance().viewModel?.bidEnabled?.value == true) (deal.players[0] as GamePlayer).pass()
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Picks the first board card whose card is currently playable; first throws if the board
        // shows none.
        val card = Game.getInstance().boardViewModel!!.boardCards().first { it.card() in deal.playableCards() }
        // The board's cards are placed from the centre of the content by their offset.
        val content = activity.findViewById<View>(android.R.id.content)!!
        val at = IntArray(2).also { content.getLocationInWindow(it) }
        // For content at window (0, 63) sized 1080 by 1794 with a card offset of (-120, 600), the
        // tap lands at x = 0 + 540 - 120 = 420 and y = 63 + 897 + 600 = 1560.
        val x = at[0] + content.width / 2f + card.animations.offset.value.x
        val y = at[1] + content.height / 2f + card.animations.offset.value.y
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart form a tap; both events carry metaState
        // 0.
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
        // The card leaving seat 0's hand shows that the tap played it.
        assertFalse(card.card() in deal.players[0].hand.cards)
    }

    /** With ads refused, a Play button raises the paywall's flag: the paywall shows, and buying coins closes it for the shop. */
    @Test
    fun refusedAdsShowThePaywallWhichClosesForTheShop() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(AppViewModel.AppScreen.Home)
        // Refusing consent through the ad SDK's privacy settings must make the interstitial
        // manager report itself disabled, as checked next.
        AppLovinPrivacySettings.setHasUserConsent(false, activity)
        assertTrue(InterstitialAdManager.getInstance().isInterstitialDisabled())
        // Raising purchaseInProgress directly is what brings up the paywall after one second of
        // looper time.
        AppViewModel.instance.purchaseInProgress.value = true
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shows(activity, R.string.PAYWALL_TEXT))

        val buyCoins = activity.getString(R.string.PAYWALL_BUTTON_BUY_COINS)
        // Finds the merged node carrying the buy-coins label and calls its click action directly,
        // without a touch; first throws if the button is missing.
        nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == buyCoins } == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Buying coins opens the shop as an overlay, not as a new scene.
        assertEquals(AppViewModel.AppScreen.Shop, AppViewModel.instance.overlay.value)
        // The overlay is cleared so the following check can confirm that the paywall is gone as
        // well.
        AppViewModel.instance.clearOverlay()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(shows(activity, R.string.PAYWALL_TEXT))
    }
}
