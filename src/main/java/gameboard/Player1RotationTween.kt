package gameboard

import androidx.compose.animation.core.tween
import card.BoardState

// Turn the card upright over the given duration
internal class Player1RotationTween(
    private val state: BoardState,
    private val duration: Int
) {
    /**
     * Suspends for the full duration; a later change to this rotation cancels the turn.
     */
    suspend fun execute() {
        // The target is 0 from any starting angle, so the direction of turn depends on the current
        // value.
        state.animations().rotation.animateTo(0f, tween(duration))
    }
}
