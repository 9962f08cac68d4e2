package ui.score

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.ui.theme.FeedbackColor
import game.Game

/**
 * The score popups' rows, one per team, read from the current deal when the popup shows: the
 * team's two players, its total, what the last round added and, online, the players' trophies
 * with the result of the game (2 won, 1 draw, -1 lost). The winning team comes first.
 */
class GameScoreViewModel : ViewModel() {

    /**
     * One popup row: result is 2 won, 1 draw or -1 lost.
     */
    class Round(
        val result: Int,
        val firstPlayerName: String,
        val secondPlayerName: String,
        val firstPlayerColor: String,
        val secondPlayerColor: String,
        val firstPlayerTrophies: Int,
        val secondPlayerTrophies: Int,
        val score: Int,
        val earnedPoints: Int,
        val team: FeedbackColor
    )

    val rounds: MutableState<List<Round>> = mutableStateOf(emptyList())

    fun onShown() {
        /**
         * Offline deals, and deals of any other type, leave the rows as they were.
         */
        val deal = Game.instance.currentDeal as? MultiplayerIxdazaGame ?: return
        val players = deal.players.filterIsInstance<GamePlayer>()
        /**
         * Fewer than four players gives no rows, since each team needs two.
         */
        if (players.size < 4) return
        val totals = deal.totalScores
        /**
         * Team 0 is players 0 and 2, team 1 is players 1 and 3.
         */
        val list = (0..1).map { team ->
            val first = players[team]
            val second = players[team + 2]
            // Each team is compared with the other's total, so one draw gives both rows 1.
            val result = when {
                totals[team] > totals[1 - team] -> 2
                totals[team] == totals[1 - team] -> 1
                else -> -1
            }
            Round(
                result,
                first.name,
                second.name,
                first.color,
                second.color,
                first.rank,
                second.rank,
                totals[team],
                deal.roundResult[team],
                if (team == 0) FeedbackColor.TeamOrange else FeedbackColor.TeamRed
            )
        }
        /**
         * The sort is stable, so on equal totals team 0 stays first.
         */
        rounds.value = list.sortedByDescending { it.score }
    }

    /** The players are ready for the next round; once the game is over, it ends. */
    fun onClosed() {
        // The popup is hidden before ending the game or sending ready.
        Game.instance.viewModel?.showScore?.value = false
        val deal = Game.instance.currentDeal ?: return
        if (deal.isRoundOver()) Game.instance.endGame(deal.result) else deal.sendReady()
    }

    fun onDisposed() {
        // Emptied so an earlier deal's rows are gone before the next onShown.
        rounds.value = emptyList()
    }
}
