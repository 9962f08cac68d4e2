package gameboard

import card.BoardState
/**
 * Despite the name, this snaps scale, not rotation, to targetScale.
 */
suspend fun BoardState.ThrowAnnounceRotateToAnimation(targetScale: Float) {
    val scale = this.cardAnimationState.scaleAnimation
    scale.snapTo(
        targetScale
    )
}
