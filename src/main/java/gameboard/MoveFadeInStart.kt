package gameboard

import androidx.compose.animation.core.tween
import board.Dimens
import card.BoardState

/**
 * Scales the card to the shared target scale, starting at once with no delay.
 */
suspend fun moveFadeInStart(board: BoardState, durationMillis: Int) {
    board.animations().scale
        .animateTo(
            Dimens.targetScale,
            animationSpec = tween(durationMillis = durationMillis, delayMillis = 0)
        )
}
