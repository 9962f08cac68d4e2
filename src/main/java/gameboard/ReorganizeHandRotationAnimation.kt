/*
 * Tweens the rotation of cardAnimationState to zero over duration milliseconds, the tweened form
 * of Player2RotationSnap.
 */
package gameboard

import card.BoardState
import androidx.compose.animation.core.tween

suspend fun BoardState.ReorganizeHandRotationAnimation(duration: Int) {
    val reorganizationRotation = this.cardAnimationState.rotationAnimation
    reorganizationRotation.animateTo(
        0f,
        tween(durationMillis = duration)
    )
}
