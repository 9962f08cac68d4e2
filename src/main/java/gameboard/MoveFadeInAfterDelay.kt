package gameboard

import board.Dimens
import card.BoardState

/**
 * Uses the default spec, so only the shared target alpha differs from a full fade-in.
 */
suspend fun moveFadeInAfterDelay(board: BoardState) {
    board.animations().inAlpha().animateTo(Dimens.targetAlpha)
}
