/*
 * Slides to x and y with the default spec, moving y up by the shared raise offset when the board
 * is raised.
 */
package gameboard

import androidx.compose.ui.geometry.Offset
import board.BoardViewModel
import card.BoardState

suspend fun slideCardOffset(
    board: BoardState, x: Float, y: Float
) {
    // No duration or delay is passed, so the default spec sets the timing.
    board.animations().offset()
        .animateTo(
            Offset(
                x,
                // raised cards sit higher by the configured offset
                y + if (board.isRaised) -BoardViewModel.raiseOffset else 0f
            )
        )
}
