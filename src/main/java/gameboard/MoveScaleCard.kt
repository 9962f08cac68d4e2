package gameboard

import card.BoardState

/**
 * Animates the scale to full size with the default spec.
 */
suspend fun moveScaleCard(board: BoardState) {
    // Suspends until full size, unless a newer scale animation interrupts it.
    board.animations().scale.animateTo(1f)
}
