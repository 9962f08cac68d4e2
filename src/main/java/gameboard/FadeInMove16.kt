package gameboard

import card.BoardState as GameBoardState

// Fade in new pieces
internal class FadeInMove16(
    private val state: GameBoardState
) {
    /**
     * Suspends until alpha is 1 and cancels any running fade-in.
     */
    suspend fun execute() {
        // Instantly fade in new pieces
        state.animations().newPiecesAlpha().snapTo(1f)
    }
}
