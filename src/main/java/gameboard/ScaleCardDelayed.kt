package gameboard

import androidx.compose.animation.core.tween
import card.BoardState

/**
 * Scales the card to full size; delayMillis is ignored unless delayed is true.
 */
suspend fun scaleCardDelayed(
    board: BoardState,
    durationMillis: Int, delayed: Boolean, delayMillis: Int
) {
    // With delayed true, delayMillis 100 and durationMillis 300, the call suspends about 400 ms in
    // all.
    board.animations().scale
        .animateTo(
            1f,
            animationSpec = tween(
                durationMillis = durationMillis, delayMillis = if (delayed) delayMillis else 0
            )
        )
}
