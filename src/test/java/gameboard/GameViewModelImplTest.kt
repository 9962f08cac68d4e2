/*
 * Tests GameViewModelImpl with the app's singletons set up from the Robolectric application before
 * each test. Building the view model registers it as Game.instance.viewModel, and the deal then
 * drives its state directly.
 */
package gameboard

import android.os.Looper
import app.core.SoundPlayer
import app.ixdaza.multiplayer.AppSettings
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.GameSave
import app.ixdaza.multiplayer.IxdazaRules
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.prefs.GameSettings
import app.ui.AppViewModel
import game.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameViewModelImplTest {

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        GameSettings.getInstance().initPreferences(app)
        AppSettings.current().load(app)
        SoundPlayer.instance.initialize(app)
        AppViewModel.instance = AppViewModel(app)
    }

    @Test
    fun seatZerosBidTurnShowsTheTakeControlsAndItsPassHidesThem() {
        val vm = GameViewModelImpl()
        assertSame(vm, Game.instance.viewModel)
        Game.instance.setup(MultiplayerIxdazaGame(), IxdazaRules.instance, GameSave(), MultiplayerIxdazaGame())
        Game.instance.startNewGame()
        GameBoardViewModel()

        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0
        // Up to 60 steps of 500 ms, 30 seconds of looper time, for the deal to reach seat 0's bid.
        while (!vm.showBid.value && waited++ < 60) looper.idleFor(Duration.ofMillis(500))
        assertTrue(vm.showBid.value)
        assertTrue(vm.bidEnabled.value)

        (Game.instance.deal.players[0] as GamePlayer).pass()
        assertFalse(vm.showBid.value)
    }

    @Test
    fun theScoreBoxShowsTheDealsRoundAndTotalPoints() {
        val vm = GameViewModelImpl()
        val deal = MultiplayerIxdazaGame()
        deal.cardPoints[0] = 57
        deal.cardPoints[1] = 105
        deal.announcePoints[0] = 20
        deal.totalScores[0] = 300
        deal.totalScores[1] = 420

        deal.updateScoreView(false)

        // Team 1's round score adds card and announce points, 57 + 20 = 77; team 2 has 105 + 0;
        // the totals show as set.
        assertEquals("77", vm.roundScore1().value)
        assertEquals("105", vm.roundScore2().value)
        assertEquals("300", vm.totalScore1().value)
        assertEquals("420", vm.totalScore2().value)
    }
}
