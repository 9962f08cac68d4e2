/*
 * Checks that values set through the shared GameSettings and AppSettings, after
 * AppServices.instance.start(), are read back by new instances loaded from the same application. A
 * second test checks that DelayCalculator scales a delay with the animation speed setting. The
 * first test binds the view model and starts services before touching settings; the second only
 * loads preferences.
 */
package app.prefs

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.ixdaza.multiplayer.AppSettings
import app.ui.AppViewModel
import engine.GameMode
import game.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import services.AppServices

@RunWith(RobolectricTestRunner::class)
class SettingsPersistTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsAndStatisticsStartedByTheAppSurviveANewInstance() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The factory of this test's application: the default one (AndroidViewModelFactory.getInstance)
        // keeps the first Application the JVM saw, and each Robolectric test has a new one.
        AppViewModel.instance = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[AppViewModel::class.java]
        AppServices.instance.start()
        val settings = GameSettings.getInstance()
        settings.setSoundsEnabled(false)
        settings.noAccount = true
        // A time in seconds, stored as a Long and read back unchanged.
        settings.noAdsTime = 1_900_000_000L
        settings.setDeckType(GameSettings.DeckStyle.Simple)
        Game.instance.mode = GameMode.Quick
        // The call without an amount counts one capot, read back as 1; the second call adds 120 to
        // the total score.
        AppSettings.current().addToStat("NUMBER_CAPOT")
        AppSettings.current().addToStat("TOTAL_SCORE", 120)

        // New instances, so the asserts read what was stored and not the singletons' fields.
        val again = GameSettings().apply { initPreferences(activity.application) }
        assertFalse(again.isSoundsEnabled())
        assertTrue(again.noAccount)
        assertEquals(1_900_000_000L, again.noAdsTime)
        assertEquals(GameSettings.DeckStyle.Simple, again.getDeckType())
        val stats = AppSettings().apply { load(activity.application) }
        assertEquals(1, stats.getLocalCapot())
        assertEquals(120, stats.getLocalTotalScore())
    }

    @Test
    fun delayScalesWithTheAnimationSpeed() {
        val settings = GameSettings.getInstance().apply { initPreferences(app) }
        settings.setAnimationSpeed(0)
        // The same 0.5 argument gives 600 at speed 0 and 425 at speed 2, so a higher speed setting
        // gives a shorter delay.
        assertEquals(600L, DelayCalculator.scaledDelay(0.5))
        settings.setAnimationSpeed(2)
        assertEquals(425L, DelayCalculator.scaledDelay(0.5))
    }
}
