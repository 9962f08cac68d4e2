/*
 * Sets the rotation of cardAnimationState to zero at once, without a tween.
 */
package gameboard

import card.BoardState
suspend fun BoardState.Player2RotationSnap(){
    val rotation = this.cardAnimationState.rotationAnimation
    rotation.snapTo(0f)
}
