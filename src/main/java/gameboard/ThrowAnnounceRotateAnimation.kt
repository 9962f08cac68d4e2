/*
 * Sets the rotation of cardAnimationState to 90 degrees at once, without a tween.
 */
package gameboard

import card.BoardState
suspend fun BoardState.ThrowAnnounceRotateAnimation() {
    val rotation = this.cardAnimationState.rotationAnimation
    rotation.snapTo(
        90f
    )
}
