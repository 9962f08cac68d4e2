/*
 * Sets the scale of cardAnimationState to 1 at once, without a tween.
 */
package gameboard

import card.BoardState
suspend fun BoardState.Player3ScaleSnap() {
    val scale = this.cardAnimationState.scaleAnimation
    scale.snapTo(
        1f
    )
}
