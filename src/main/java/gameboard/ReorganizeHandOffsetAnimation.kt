/*
 * Tweens the offset of cardAnimationState to the given (x, y) over duration milliseconds.
 */
package gameboard

import card.BoardState
import board.BoardViewModel
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

suspend fun BoardState.ReorganizeHandOffsetAnimation(x: Float, y: Float, duration: Int) {
    val reorganizationOffset = this.cardAnimationState.offsetAnimation
    // When isRaised is true, raiseOffset is subtracted from y, so y 200 with raiseOffset 30
    // targets 170; otherwise y is used unchanged.
    reorganizationOffset.animateTo(
        targetValue =  Offset(x, y+ (if (this.isRaised) - BoardViewModel.raiseOffset else 0f)),
        animationSpec = tween(durationMillis = duration)
    )
}
