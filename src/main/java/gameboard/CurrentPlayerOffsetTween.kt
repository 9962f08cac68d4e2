/*
 * Animates the shared card offset down to the current player's hand spot, just below the board,
 * over a given time.
 */
package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import card.BoardState
import board.BoardViewModel
import kotlinx.coroutines.CoroutineScope

/** Slide the card down to the bottom position. */
internal class CurrentPlayerOffsetTween(
    private val state: BoardState,
    private val viewModel: GameBoardViewModel,
    private val duration: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until done; duration is in milliseconds, and the target equals
        // ComputeDistributionAnimation's CurrentPlayer spot.
        state.cardAnimations.offset.animateTo(Offset(0f, viewModel.boardHeight() / 2 + BoardViewModel.cardSize.height / 2), tween(durationMillis = duration))
    }
}
