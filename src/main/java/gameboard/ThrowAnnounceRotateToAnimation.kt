package gameboard

import card.BoardState as GameBoardState
/**
 * Despite the name, this snaps scale, not rotation, to targetScale.
 */
suspend fun GameBoardState.ThrowAnnounceRotateToAnimation(targetScale: Float) {
    val scale = this.cardAnimationState.scaleAnimation
    scale.snapTo(
        targetScale
    )
}
