package gameboard

import card.BoardState

// Reorganize: turn the card upright instantly
internal class RotateReorganize(
    private val state: BoardState
) {
    /**
     * Snapping to 0 cancels any turn already in progress.
     */
    suspend fun execute() {
        // Turn the card upright
        state.animations().rotation.snapTo(0f)
    }
}
