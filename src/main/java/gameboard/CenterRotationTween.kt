package gameboard

import card.BoardState as GameBoardState
import androidx.compose.animation.core.tween

/**
 * Rotates to degrees over duration milliseconds; the caller later resets rotation to zero.
 */
suspend fun GameBoardState.CenterRotationTween( degrees: Float, duration: Int) {
    val rotationAnimation = this.cardAnimationState.rotationAnimation
    rotationAnimation.animateTo(
        degrees,
        animationSpec = tween(durationMillis = duration)
    )
}
