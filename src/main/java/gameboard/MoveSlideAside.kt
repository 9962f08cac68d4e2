package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import yb.BoardState

/**
 * Reads the shared refs once at call time, so later writes do not retarget this slide. Lands fifty
 * pixels above y.
 */
suspend fun moveSlideAside(
    board: BoardState,
    x: Ref.FloatRef,
    y: Ref.FloatRef,
    durationMillis: Int
) {
    board.animations().offset()
        .animateTo(
            Offset(x.element, y.element + -50f),
            animationSpec = tween(
                durationMillis = durationMillis
            )
        )
}
