package gameboard

import card.BoardState as GameBoardState
import kotlinx.coroutines.CoroutineScope

/** Snap alpha to 1f. */
internal class MoveFadeIn28(private val state: GameBoardState) : suspend (CoroutineScope) -> Unit {
    /**
     * Instant opacity reset, unlike the tweened fade, so no animation time is spent.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        state.cardAnimations.alpha.snapTo(1f)
    }
}
