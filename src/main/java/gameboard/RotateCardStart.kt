package gameboard

import androidx.compose.animation.core.tween
import card.BoardState

/**
 * Turns the rotation to zero; the delay applies only when delayed is true, otherwise it
 * starts immediately.
 */
suspend fun rotateCardStart(
    board: BoardState,
    durationMillis: Int, delayed: Boolean, delayMillis: Int
) {
    // tween's delay runs before the turn begins, so with delayed true the call suspends for
    // delayMillis plus durationMillis.
    board.animations().rotation
        .animateTo(
            0f,
            animationSpec = tween(
                durationMillis = durationMillis, delayMillis = if (delayed) delayMillis else 0
            )
        )
}
