package gameboard

import card.BoardState as GameBoardState

// Card back to full size
internal class FadeInMove16(
    private val state: GameBoardState
) {
    /**
     * Suspends until scale is 1 and cancels any running scale animation.
     */
    suspend fun execute() {
        // Instantly scale the card to full size
        state.animations().scale.snapTo(1f)
    }
}
