package gameboard

import board.Dimens
import card.BoardState

/**
 * Uses the default spec, so only the shared target scale differs from a full-size scale.
 */
suspend fun moveFadeInAfterDelay(board: BoardState) {
    board.animations().scale.animateTo(Dimens.targetScale)
}
