package fc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.AppViewModel
import board.GameBoardView
import game.state.StatsProvider
import gameboard.GameBoardViewModel

/**
 * The cards of the board, each placed from the centre of the screen by its own animations and
 * stacked in their index order; a tap on a card goes to the board view model.
 */
@Composable
fun BottomStatsView(appViewModel: AppViewModel, gameBoardViewModel: GameBoardViewModel, statsProvider: StatsProvider) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Sorted by index, so a higher index is composed later and drawn on top.
        for (state in gameBoardViewModel.boardCards().sortedBy { it.index }) {
            // Each card's tap reaches the view model with that card's own state.
            GameBoardView(appViewModel, state, Modifier.clickable { gameBoardViewModel.onCardTapped(state) })
        }
    }
}
