package gameboard

import card.BoardState as GameBoardState
/**
 * Jumps rotation to zero with no animation, cancelling any running rotation.
 */
suspend fun GameBoardState.MoveResetAnimation(){
    val rotation = this.cardAnimationState.rotationAnimation
    rotation.snapTo(0f)
}
