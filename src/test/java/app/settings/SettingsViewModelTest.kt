/*
 * Checks that SettingsViewModel writes the screen's choices through to storage, so a second view
 * model shows them again. It also checks that resetting statistics clears only the chosen tab's
 * counters. Before each test, the AppViewModel is built from a fresh activity's provider and
 * AppServices.instance is started.
 */
package app.settings

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.ixdaza.multiplayer.AppSettings
import app.prefs.GameSettings
import app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import services.AppServices

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {

    @Before
    fun start() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AppViewModel.instance = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[AppViewModel::class.java]
        AppServices.instance.start()
    }

    @Test
    fun optionsChosenOnTheScreenAreStoredAndShownAgain() {
        val viewModel = SettingsViewModel()
        viewModel.setSpeed(2)
        viewModel.setDeckStyle(GameSettings.DeckStyle.English2)
        viewModel.setAiName("Zed", 0)
        // Tapping "NO" (index 1) on the "Show reactions" row: the screen passes index == 1.
        viewModel.setHideEmoji(true)

        // A second view model reads its state on creation, so these asserts check what the first
        // one wrote.
        val again = SettingsViewModel()
        assertEquals(2, again.speed.value)
        assertEquals(GameSettings.DeckStyle.English2, again.deckStyle.value)
        // GameSettings keeps the names as a set, so only membership survives, not the slot.
        assertTrue("Zed" in again.aiNames.value)
        // setHideEmoji(true) turns emoji off in GameSettings, while the view model reports
        // hideEmoji as true.
        assertFalse(GameSettings.getInstance().isEmojiEnabled())
        assertTrue(again.hideEmoji.value)
    }

    @Test
    fun eachStatisticsTabResetsOnlyItsOwnCounters() {
        val stats = AppSettings.current()
        stats.setLocalGamesPlayed(4)
        stats.setOnlineGamesPlayed(7)
        val viewModel = SettingsViewModel()

        // After the online reset, gamesPlayed() reads 0 while gamesCount keeps the local 4; the
        // default reset then clears gamesCount.
        viewModel.resetStatistics(online = true)
        assertEquals(0, viewModel.gamesPlayed().value)
        assertEquals(4, viewModel.gamesCount.value)

        viewModel.resetStatistics()
        assertEquals(0, viewModel.gamesCount.value)
    }
}
