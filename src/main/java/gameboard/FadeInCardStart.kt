package gameboard

import card.BoardState

/**
 * Animates the incoming alpha to fully opaque using the default spec.
 */
suspend fun fadeInCardStart(board: BoardState) {
    board.animations().inAlpha().animateTo(1f)
}
