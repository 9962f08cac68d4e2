package gameboard

import card.BoardState as GameBoardState

// The card is turned upright at once, no animation
internal class FadeOutMove11(
    private val state: GameBoardState
) {
    /**
     * Suspends until the rotation is set to 0; snapTo cancels any turn already running on it.
     */
    suspend fun execute() {
        // Instantly turn the card upright
        state.animations().rotation.snapTo(0f)
    }
}
