package gameboard

import card.BoardState

// Reorganize: scale the card to full size instantly
internal class ScaleReorganize(
    private val state: BoardState
) {
    /**
     * Snapping to 1 cancels any scale animation already in progress.
     */
    suspend fun execute() {
        // Scale the card to full size
        state.animations().scale.snapTo(1f)
    }
}
