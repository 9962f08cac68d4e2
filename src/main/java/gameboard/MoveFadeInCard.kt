package gameboard

import card.BoardState

/**
 * Animates the incoming alpha to fully opaque with the default spec.
 */
suspend fun moveFadeInCard(board: BoardState) {
    board.animations().inAlpha().animateTo(1f)
}
