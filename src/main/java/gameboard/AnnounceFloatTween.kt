package gameboard

import card.BoardState

class AnnounceFloatTween(
    private val boardState: BoardState,
    private val value: Float
) {

    suspend operator fun invoke() {
        // Sets scale instantly to the given value; no tween despite the name.
        boardState.animations.scale
            .snapTo(value)
    }
}
