package gameboard

import card.BoardState

/**
 * Animates the scale to full size using the default spec.
 */
suspend fun fadeInCardStart(board: BoardState) {
    board.animations().scale.animateTo(1f)
}
