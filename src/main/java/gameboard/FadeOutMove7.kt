package gameboard

import androidx.compose.animation.core.tween
import card.BoardState as GameBoardState

// Fade out the old pieces over the given duration
internal class FadeOutMove7(
    private val state: GameBoardState,
    private val duration: Int
) {
    /**
     * Suspends for the full duration; a later change to this alpha cancels the fade.
     */
    suspend fun execute() {
        state.animations().oldPiecesAlpha().animateTo(0f, tween(duration))
    }
}
