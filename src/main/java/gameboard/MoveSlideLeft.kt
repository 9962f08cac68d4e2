package gameboard

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import yb.BoardState

/**
 * Default-spec slide to the refs' current values, fifty pixels above y.
 */
suspend fun moveSlideLeft(
    board: BoardState,
    x: Ref.FloatRef,
    y: Ref.FloatRef
) {
    board.animations().offset()
        .animateTo(Offset(x.element, y.element + -50f))
}
