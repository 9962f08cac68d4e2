package gameboard

import androidx.compose.ui.geometry.Offset
import card.BoardState

/**
 * Default-spec slide to x and y, fifty pixels above y.
 */
suspend fun moveSlideLeft(
    board: BoardState,
    x: Float,
    y: Float
) {
    board.animations().offset()
        .animateTo(Offset(x, y + -50f))
}
