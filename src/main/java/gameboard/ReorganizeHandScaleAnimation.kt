/*
 * Tweens the scale of cardAnimationState to 1 over duration milliseconds, with the same target and
 * timing as Player3ScaleTween.
 */
package gameboard

import card.BoardState
import androidx.compose.animation.core.tween

suspend fun BoardState.ReorganizeHandScaleAnimation(duration: Int) {
    val reorganizationScale = this.cardAnimationState.scaleAnimation
    reorganizationScale.animateTo(
       1f,
        tween(durationMillis = duration)
    )
}
