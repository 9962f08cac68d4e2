/*
 * Tweens the rotation of cardAnimationState to the given degrees over duration milliseconds.
 */
package gameboard

import card.BoardState
import androidx.compose.animation.core.tween

suspend fun BoardState.CenterRotationTween( degrees: Float, duration: Int) {
    val rotationAnimation = this.cardAnimationState.rotationAnimation
    rotationAnimation.animateTo(
        degrees,
        animationSpec = tween(durationMillis = duration)
    )
}
