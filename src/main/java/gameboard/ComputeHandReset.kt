/*
 * Snaps the shared card rotation to upright at once, leaving offset and scale as they are.
 */
package gameboard

import card.BoardState
import kotlinx.coroutines.CoroutineScope

/** Reset rotation to 0f. */
internal class ComputeHandReset(
    private val state: BoardState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.cardAnimations.rotation.snapTo(0f)
    }
}
