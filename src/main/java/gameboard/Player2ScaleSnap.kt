package gameboard

import card.BoardState

// Card back to full size
internal class Player2ScaleSnap(
    private val state: BoardState
) {
    /**
     * Suspends until the scale is 1 and cancels any running scale animation.
     */
    suspend fun execute() {
        // Instantly back to full size
        state.animations().scale.snapTo(1f)
    }
}
