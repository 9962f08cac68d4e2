package gameboard

import androidx.compose.animation.core.tween
import card.BoardState

class MoveDurationTween(
    private val boardState: BoardState,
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
