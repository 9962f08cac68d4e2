/*
 * Snaps the card animation to a spot just outside the board edge of the player named by the turn
 * phase, turning it to face side and top players.
 */
package gameboard

import androidx.compose.ui.geometry.Offset
import card.BoardState
import board.BoardViewModel
import kotlinx.coroutines.CoroutineScope

/** Position cards at their player's hand location for distribution animation. */
internal class ComputeDistributionAnimation(
    private val state: BoardState,
    private val viewModel: GameBoardViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (state.turnPhase) {
            BoardState.TurnPhase.CurrentPlayer -> {
                // The card's top edge meets the board's bottom edge: board height 800 and card
                // height 120 give y = 460.
                state.cardAnimations.offset.snapTo(Offset(0.0f, viewModel.boardHeight() / 2 + BoardViewModel.cardSize.height / 2))
                // Only this branch changes the phase, so a second call with the phase now Hand
                // does nothing.
                state.turnPhase = BoardState.TurnPhase.Hand
            }
            BoardState.TurnPhase.Player1 -> {
                // Rotated 90 degrees, the card's height lies along x, so it sets the gap.
                state.cardAnimations.offset.snapTo(Offset((-viewModel.boardWidth() / 2 - BoardViewModel.cardSize.height / 2), 0.0f))
                state.cardAnimations.rotation.snapTo(90f)
            }
            BoardState.TurnPhase.Player2 -> {
                state.cardAnimations.offset.snapTo(Offset(0.0f, -(viewModel.boardHeight() / 2 + BoardViewModel.cardSize.height / 2)))
                state.cardAnimations.rotation.snapTo(180f)
            }
            BoardState.TurnPhase.Player3 -> {
                state.cardAnimations.offset.snapTo(Offset(viewModel.boardWidth() / 2 + BoardViewModel.cardSize.height / 2, 0.0f))
                state.cardAnimations.rotation.snapTo(-90f)
            }
            // Same spot as CurrentPlayer, but rotation and phase stay unchanged.
            BoardState.TurnPhase.Waiting -> state.cardAnimations.offset.snapTo(Offset(0f, viewModel.boardHeight() / 2 + BoardViewModel.cardSize.height / 2))
            else -> {}
        }
    }
}
