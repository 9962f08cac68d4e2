package gameboard

import board.BoardViewModel
import card.BoardState

/**
 * Uses the default spec, so only the shared target scale differs from a full-size scale.
 */
suspend fun moveScaleToTarget(board: BoardState) {
    // Suspends until targetScale is reached or another scale animation interrupts.
    board.animations().scale.animateTo(BoardViewModel.targetScale)
}
