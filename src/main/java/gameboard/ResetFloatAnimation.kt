package gameboard

import card.BoardState

class ResetFloatAnimation(private val boardState: BoardState) {

    /**
     * Jumps rotation to zero with no animation, so the next tween starts from rest.
     */
    suspend operator fun invoke() {
        // Reset animation.
        boardState.animations.rotation.snapTo(0.0f)
    }
}
