/*
 * Snaps the shared card rotation to 0 degrees at once, without animating.
 */
package gameboard

import card.BoardState
import kotlinx.coroutines.CoroutineScope

internal class CurrentPlayerRotationSnap(private val state: BoardState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.cardAnimations.rotation.snapTo(0f)
    }
}
