package gameboard

import androidx.compose.animation.core.tween
import card.BoardState as GameBoardState

// Fade out the old pieces over the given duration
internal class FadeOutMove13(
    private val state: GameBoardState,
    private val duration: Int
) {
    /**
     * Suspends until old pieces reach alpha 0; duration is in milliseconds for tween.
     */
    suspend fun execute() {
        state.animations().oldPiecesAlpha().animateTo(0f, tween(duration))
    }
}
