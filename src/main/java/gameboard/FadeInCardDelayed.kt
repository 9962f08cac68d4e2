package gameboard

import androidx.compose.animation.core.tween
import card.BoardState

/**
 * Fades the incoming alpha to opaque; delayMillis is ignored unless delayed is true.
 */
suspend fun fadeInCardDelayed(
    board: BoardState,
    durationMillis: Int, delayed: Boolean, delayMillis: Int
) {
    board.animations().inAlpha()
        .animateTo(
            1f,
            animationSpec = tween(
                durationMillis = durationMillis, delayMillis = if (delayed) delayMillis else 0
            )
        )
}
