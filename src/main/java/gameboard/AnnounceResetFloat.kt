package gameboard

import card.BoardState as GameBoardState

class AnnounceResetFloat(private val boardState: GameBoardState) {

    /**
     * Same instant progress reset, used before an announcement runs.
     */
    suspend operator fun invoke() {
        // Reset animation.
        boardState.animations.progress.snapTo(0.0f)
    }
}
