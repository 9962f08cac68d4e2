package gameboard

import card.BoardState as GameBoardState

// Reorganize: show the new pieces instantly
internal class FadeInReorganize(
    private val state: GameBoardState
) {
    /**
     * Snapping to 1 cancels any new-piece fade already in progress.
     */
    suspend fun execute() {
        // Fade in new pieces
        state.animations().newPiecesAlpha().snapTo(1f)
    }
}
