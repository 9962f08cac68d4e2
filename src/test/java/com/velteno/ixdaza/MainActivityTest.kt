package com.velteno.ixdaza

import android.os.Looper.getMainLooper
import app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** No ad network and no server answer (127.0.0.1:8080): the app still goes from the splash to Home. */
    @Test
    fun theAppStartsOnTheSplashAndGoesHome() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(AppViewModel.AppScreen.Splash, AppViewModel.instance.scene.value)
        for (i in 0 until 20) {
            if (AppViewModel.instance.scene.value == AppViewModel.AppScreen.Home) break
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
            System.out.println("DBG " + i + " " + AppViewModel.instance.scene.value + " " + try { AppViewModel.instance.navController.currentDestination?.route } catch (e: Throwable) { e.toString() })
        }
        assertEquals(AppViewModel.AppScreen.Home, AppViewModel.instance.scene.value)
    }
}
