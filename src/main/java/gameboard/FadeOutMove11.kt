package gameboard

import card.BoardState as GameBoardState

// Old pieces disappear at once, no animation
internal class FadeOutMove11(
    private val state: GameBoardState
) {
    /**
     * Suspends until the alpha is set to 0; snapTo cancels any fade already running on it.
     */
    suspend fun execute() {
        // Instantly fade out old pieces
        state.animations().oldPiecesAlpha().snapTo(0f)
    }
}
