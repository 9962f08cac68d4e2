package gameboard

import androidx.compose.animation.core.tween
import card.BoardState as GameBoardState

// Turn the card upright over the given duration
internal class FadeOutMove7(
    private val state: GameBoardState,
    private val duration: Int
) {
    /**
     * Suspends for the full duration; a later change to this rotation cancels the turn.
     */
    suspend fun execute() {
        state.animations().rotation.animateTo(0f, tween(duration))
    }
}
