package gameboard

import androidx.compose.animation.core.tween
import card.BoardState
import kotlinx.coroutines.CoroutineScope

/** Scale the card back to full size. */
internal class CurrentPlayerScaleTween(
    private val state: BoardState,
    private val duration: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the scale reaches full size; duration is in milliseconds and is passed
     * straight to tween.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // If the calling coroutine is cancelled, the scale stops partway and stays there rather
        // than reaching 1.
        state.cardAnimations.scale.animateTo(1f, tween(durationMillis = duration))
    }
}
