/*
 * Snaps the shared card rotation to -90 degrees instantly, the same angle
 * ComputeDistributionAnimation uses for Player3.
 */
package gameboard

import card.BoardState
import kotlinx.coroutines.CoroutineScope

/** Snap the rotation to -90 degrees. */
internal class ThrowAnnounceRotateLeft(
    private val state: BoardState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.cardAnimations.rotation.snapTo(-90f)
    }
}
