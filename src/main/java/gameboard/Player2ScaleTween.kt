package gameboard

import androidx.compose.animation.core.tween
import card.BoardState

// Scale the card back to full size over the given duration
internal class Player2ScaleTween(
    private val state: BoardState,
    private val duration: Int
) {
    /**
     * Returns only after the scale reaches 1; duration is in milliseconds for tween.
     */
    suspend fun execute() {
        // tween uses default easing and no delay; only the duration is set here.
        state.animations().scale.animateTo(1f, tween(duration))
    }
}
