package gameboard

import card.BoardState

/**
 * Animates the scale to full size using the default spec.
 */
suspend fun scaleCardStart(board: BoardState) {
    // Same effect as moveScaleCard: both use the default spec to reach 1.
    board.animations().scale.animateTo(1f)
}
