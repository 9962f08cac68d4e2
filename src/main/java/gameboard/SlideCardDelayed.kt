/*
 * Tweens the offset to x and y, moving y up by the shared raise offset when the board is raised;
 * delayMillis counts only when delayed is true.
 */
package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import board.BoardViewModel
import card.BoardState

suspend fun slideCardDelayed(
    board: BoardState, x: Float, y: Float,
    durationMillis: Int, delayed: Boolean, delayMillis: Int
) {
    // Example: y=300, raised, with raiseOffset 20 ends at y 280; when not raised it ends at 300.
    board.animations().offset()
        .animateTo(
            Offset(
                x,
                // raised cards sit higher by the configured offset
                y + if (board.isRaised) -BoardViewModel.raiseOffset else 0f
            ),
            animationSpec = tween(
                durationMillis = durationMillis, delayMillis = if (delayed) delayMillis else 0
            )
        )
}
