package gameboard

import card.BoardState as GameBoardState
import androidx.compose.animation.core.tween

/**
 * Same as ReorganizeHandRotationAnimation: eases rotation to zero over duration milliseconds.
 */
suspend fun GameBoardState.Player3RotationTween(duration: Int) {
    val rotation = this.cardAnimationState.rotationAnimation
    rotation.animateTo(
        0f,
        tween(durationMillis = duration)
    )
}
