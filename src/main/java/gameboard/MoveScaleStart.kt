package gameboard

import androidx.compose.animation.core.tween
import board.BoardViewModel
import card.BoardState

/**
 * Scales the card to the shared target scale, starting at once with no delay.
 */
suspend fun moveScaleStart(board: BoardState, durationMillis: Int) {
    // Ends at targetScale, not 1, so restoring full size takes a separate step.
    board.animations().scale
        .animateTo(
            BoardViewModel.targetScale,
            animationSpec = tween(durationMillis = durationMillis, delayMillis = 0)
        )
}
