package gameboard

import card.BoardState
import kotlinx.coroutines.CoroutineScope

/** Snap scale to the given value. */
internal class ThrowAnnounceScale(
    private val state: BoardState,
    private val scale: Float,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Sets scale without animating; the caller supplies the value, usually between 0 and 1.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // There is no range check: the given scale is applied as is, including 0 or values above
        // 1.
        state.cardAnimations.scale.snapTo(scale)
    }
}
