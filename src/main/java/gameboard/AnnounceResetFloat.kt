package gameboard

import card.BoardState

class AnnounceResetFloat(private val boardState: BoardState) {

    /**
     * Same instant rotation reset, used before an announcement runs.
     */
    suspend operator fun invoke() {
        // Reset animation.
        boardState.animations.rotation.snapTo(0.0f)
    }
}
