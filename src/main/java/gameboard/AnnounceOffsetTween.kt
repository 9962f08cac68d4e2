/*
 * Animates the board state's offset to (offsetX, offsetY) with a tween lasting durationMillis;
 * invoke suspends until that animation ends or is interrupted.
 */
package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import card.BoardState

class AnnounceOffsetTween(
    private val boardState: BoardState,
    private val offsetX: Float,
    private val offsetY: Float,
    private val durationMillis: Int
) {

    suspend operator fun invoke() {

        boardState.animations.offset
            .animateTo(
                Offset(
                    offsetX,
                    offsetY
                ),
                tween( durationMillis )
            )
    }
}
