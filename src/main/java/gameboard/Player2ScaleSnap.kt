package gameboard

import card.BoardState

// Card back to full size
internal class Player2ScaleSnap(
    private val state: BoardState
) {
    /**
     * Suspends until alpha is 1 and cancels any running fade-in.
     */
    suspend fun execute() {
        // Instantly fade in new pieces
        state.animations().scale.snapTo(1f)
    }
}
