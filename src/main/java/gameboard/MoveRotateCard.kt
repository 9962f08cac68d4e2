package gameboard

import card.BoardState

/**
 * Drives the rotation to the caller's target with the default spec.
 */
suspend fun moveRotateCard(board: BoardState, target: Float) {
    // target is in absolute degrees, not added to the current rotation.
    board.animations().rotation.animateTo(target)
}
