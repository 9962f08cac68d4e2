package gameboard

import androidx.compose.animation.core.tween
import card.BoardState

// The card scales back to full size over the given duration
internal class Player1ScaleTween(
    private val state: BoardState,
    private val duration: Int
) {
    /**
     * Ends at full size; tween's default easing applies, and duration is in milliseconds.
     */
    suspend fun execute() {
        // Shrunk and enlarged cards alike end at 1, whatever scale they start from.
        state.animations().scale.animateTo(1f, tween(duration))
    }
}
