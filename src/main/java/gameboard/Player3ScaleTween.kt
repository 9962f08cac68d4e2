/*
 * Tweens the scale of cardAnimationState to 1 over duration milliseconds, the tweened form of
 * Player3ScaleSnap.
 */
package gameboard

import card.BoardState
import androidx.compose.animation.core.tween

suspend fun BoardState.Player3ScaleTween(duration: Int) {
    val scale = this.cardAnimationState.scaleAnimation
    scale.animateTo(
        1f,
        tween(durationMillis = duration)
    )
}
