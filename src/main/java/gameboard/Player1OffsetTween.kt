package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import card.BoardState
import board.BoardViewModel

// Slide the card left by half the board width plus half a card
internal class Player1OffsetTween(
    private val state: BoardState,
    private val viewModel: GameBoardViewModel,
    private val duration: Int
) {
    /**
     * Same target as the instant shift; e.g. boardWidth 300 and cell width 40 give x = -170,
     * reached over duration ms.
     */
    suspend fun execute() {
        // tween(duration) takes milliseconds, with default easing and no delay. Only x changes,
        // starting from wherever the offset currently is.
        state.animations().offset.animateTo(
            Offset(-(viewModel.boardWidth() / 2f + BoardViewModel.cardSize.width / 2f), 0f),
            tween(duration))
    }
}
