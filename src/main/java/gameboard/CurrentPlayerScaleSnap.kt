package gameboard

import card.BoardState
import kotlinx.coroutines.CoroutineScope

/** Snap scale to 1f. */
internal class CurrentPlayerScaleSnap(private val state: BoardState) : suspend (CoroutineScope) -> Unit {
    /**
     * Instant scale reset, unlike the tweened scale, so no animation time is spent.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Full size is 1f, so a later animateTo starts from here rather than from a mid-animation
        // value.
        state.cardAnimations.scale.snapTo(1f)
    }
}
