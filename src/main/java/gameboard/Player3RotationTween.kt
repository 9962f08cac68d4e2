package gameboard

import card.BoardState
import androidx.compose.animation.core.tween

/**
 * Same as ReorganizeHandRotationAnimation: eases rotation to zero over duration milliseconds.
 */
suspend fun BoardState.Player3RotationTween(duration: Int) {
    // Interrupting the caller leaves the rotation partway; it does not jump to 0.
    val rotation = this.cardAnimationState.rotationAnimation
    rotation.animateTo(
        0f,
        tween(durationMillis = duration)
    )
}
