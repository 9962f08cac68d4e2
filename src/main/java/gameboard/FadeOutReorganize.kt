package gameboard

import card.BoardState as GameBoardState

// Reorganize: hide the old pieces instantly
internal class FadeOutReorganize(
    private val state: GameBoardState
) {
    /**
     * Snapping to 0 cancels any old-piece fade already in progress.
     */
    suspend fun execute() {
        // Fade out old pieces
        state.animations().oldPiecesAlpha().snapTo(0f)
    }
}
