package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import board.GameBoardState
import game.BaseGameViewModel
import kotlinx.coroutines.CoroutineScope
import s0.l_2

/** Slide the card down to the bottom position. */
internal class MoveSlide27(
    private val state: GameBoardState,
    private val viewModel: GameBoardViewModel,
    private val duration: Int,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Target y is half the card height plus half the scaled card size, placing the card just below
     * the centre by that amount.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        state.cardAnimations.offset.animateTo(Offset(0f, viewModel.cardHeight / 2 + l_2.g(BaseGameViewModel.cardSize) / 2), tween(durationMillis = duration))
    }
}
