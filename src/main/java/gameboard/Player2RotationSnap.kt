package gameboard

import card.BoardState as GameBoardState
/**
 * Jumps rotation to zero with no animation, cancelling any running rotation.
 */
suspend fun GameBoardState.Player2RotationSnap(){
    val rotation = this.cardAnimationState.rotationAnimation
    rotation.snapTo(0f)
}
