package gameboard

import card.BoardState as GameBoardState
import kotlinx.coroutines.CoroutineScope

/** Snap alpha to the given value. */
internal class ThrowAnnounceFadeIn(
    private val state: GameBoardState,
    private val alpha: Float,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Sets alpha without animating; the caller supplies the value, usually between 0 and 1.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        state.cardAnimations.alpha.snapTo(alpha)
    }
}
