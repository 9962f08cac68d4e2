package gameboard

import androidx.compose.animation.core.tween
import card.BoardState as GameBoardState

class MoveDurationTween(
    private val boardState: GameBoardState,
    private val durationMillis: Int
) {

    /**
     * Unlike a snap, this eases rotation back to zero over durationMillis.
     */
    suspend operator fun invoke() {

        // Reset animation.
        boardState.animations.rotation
            .animateTo(
                0.0f,
                tween( durationMillis )
            )
    }
}
