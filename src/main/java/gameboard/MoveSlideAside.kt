/*
 * Tweens the board's offset over durationMillis to x and fifty pixels above y, with no delay.
 */
package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import card.BoardState

/**
 * Lands fifty pixels above y.
 */
suspend fun moveSlideAside(
    board: BoardState,
    x: Float,
    y: Float,
    durationMillis: Int
) {
    // For y=200 the target is Offset(x, 150).
    board.animations().offset()
        .animateTo(
            Offset(x, y + -50f),
            animationSpec = tween(
                durationMillis = durationMillis
            )
        )
}
