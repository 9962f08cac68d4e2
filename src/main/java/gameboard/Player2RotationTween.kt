package gameboard

import androidx.compose.animation.core.tween
import card.BoardState

// Turn the card upright over the given duration
internal class Player2RotationTween(
    private val state: BoardState,
    private val duration: Int
) {
    /**
     * Suspends until the rotation reaches 0; duration is in milliseconds for tween.
     */
    suspend fun execute() {
        // Reaches 0 from any starting angle. If interrupted, the angle is left partway.
        state.animations().rotation.animateTo(0f, tween(duration))
    }
}
