/*
 * Animates the shared card offset to a caller-given point over a given number of milliseconds.
 */
package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import card.BoardState
import kotlinx.coroutines.CoroutineScope

/** Animate the offset to the given point. */
internal class ThrowAnnounceOffset(
    private val state: BoardState,
    private val x: Float,
    private val y: Float,
    private val duration: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the card arrives; the code matches ThrowAnnounceSlide.
        state.cardAnimations.offset.animateTo(Offset(x, y), tween(durationMillis = duration))
    }
}
