package gameboard

import androidx.compose.animation.core.tween
import card.BoardState as GameBoardState

// New pieces fade in over the given duration
internal class FadeInMove8(
    private val state: GameBoardState,
    private val duration: Int
) {
    /**
     * Ends at full opacity; tween's default easing applies, and duration is in milliseconds.
     */
    suspend fun execute() {
        state.animations().newPiecesAlpha().animateTo(1f, tween(duration))
    }
}
