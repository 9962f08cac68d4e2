package gameboard

import card.BoardState
/**
 * Snaps scale, not rotation, to targetScale.
 */
suspend fun BoardState.ThrowAnnounceScaleAnimation(targetScale: Float) {
    // Instant, so no animation time passes, and any running scale animation is cancelled.
    val scale = this.cardAnimationState.scaleAnimation
    scale.snapTo(
        targetScale
    )
}
