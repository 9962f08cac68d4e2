package com.velteno.ixdaza

import android.os.Looper.getMainLooper
import app.ui.AppViewModel
import engine.GameMode
import game.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Idles the main looper until the scene is reached; coroutine delays run on real time too. */
    private fun idleUntil(scene: AppViewModel.AppScreen) {
        val end = System.currentTimeMillis() + 15_000
        while (AppViewModel.instance.scene.value != scene && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(200)
        }
        assertEquals(scene, AppViewModel.instance.scene.value)
        assertEquals(scene.route, AppViewModel.instance.navController.currentDestination?.route)
    }

    /** No ad network and no server answer (127.0.0.1:8080): the app still goes from the splash to Home. */
    @Test
    fun theAppStartsOnTheSplashAndGoesHome() {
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
        Game.getInstance().setGameMode(GameMode.Quick)
        Game.getInstance().startNewGame()
        AppViewModel.instance.navigateTo(AppViewModel.AppScreen.Game)
        idleUntil(AppViewModel.AppScreen.Game)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(Game.getInstance().viewModel)
        assertEquals(4, Game.getInstance().deal.players.size)
    }
}
