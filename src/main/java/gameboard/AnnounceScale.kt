package gameboard

import card.BoardState

/**
 * Calling the instance snaps the board's scale to value and cancels any scale animation already
 * running.
 */
class AnnounceScale(
    private val boardState: BoardState,
    private val value: Float
) {

    suspend operator fun invoke() {
        // Sets scale instantly to the given value; no tween.
        boardState.animations.scale
            .snapTo(value)
    }
}
