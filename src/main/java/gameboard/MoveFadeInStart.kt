package gameboard

import androidx.compose.animation.core.tween
import board.Dimens
import card.BoardState

/**
 * Fades the incoming alpha to the shared target alpha, starting at once with no delay.
 */
suspend fun moveFadeInStart(board: BoardState, durationMillis: Int) {
    board.animations().inAlpha()
        .animateTo(
            Dimens.targetAlpha,
            animationSpec = tween(durationMillis = durationMillis, delayMillis = 0)
        )
}
