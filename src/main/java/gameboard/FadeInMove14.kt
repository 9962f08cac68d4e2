package gameboard

import androidx.compose.animation.core.tween
import card.BoardState as GameBoardState

// Fade in the new pieces over the given duration
internal class FadeInMove14(
    private val state: GameBoardState,
    private val duration: Int
) {
    /**
     * Returns only after new pieces reach alpha 1; duration is in milliseconds for tween.
     */
    suspend fun execute() {
        state.animations().newPiecesAlpha().animateTo(1f, tween(duration))
    }
}
