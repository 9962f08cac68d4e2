package gameboard

import card.BoardState

// The card is turned upright at once, no animation
internal class Player1RotationSnap(
    private val state: BoardState
) {
    /**
     * Suspends until the rotation is set to 0; snapTo cancels any turn already running on it.
     */
    suspend fun execute() {
        // Instantly upright
        state.animations().rotation.snapTo(0f)
    }
}
