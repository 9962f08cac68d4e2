package gameboard

import card.BoardState

/**
 * Drives the outgoing alpha to the caller's target with the default spec.
 */
suspend fun moveFadeOutCard(board: BoardState, target: Float) {
    board.animations().outAlpha().animateTo(target)
}
