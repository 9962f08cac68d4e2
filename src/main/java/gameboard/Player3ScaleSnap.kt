package gameboard

import card.BoardState as GameBoardState
/**
 * Sets scale to 1 at once, cancelling any running scale animation.
 */
suspend fun GameBoardState.Player3ScaleSnap() {
    val scale = this.cardAnimationState.scaleAnimation
    scale.snapTo(
        1f
    )
}
