package gameboard

import card.BoardState as GameBoardState
/**
 * Jumps straight to 90 degrees with no tween, cancelling any running rotation.
 */
suspend fun GameBoardState.ThrowAnnounceRotateAnimation() {
    val rotation = this.cardAnimationState.rotationAnimation
    rotation.snapTo(
        90f
    )
}
