package gameboard

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import card.BoardState
import board.BoardViewModel

// Slide the card up by half the board height plus half a card
internal class Player2OffsetTween(
    private val state: BoardState,
    private val viewModel: GameBoardViewModel,
    private val duration: Int
) {
    /**
     * Negative y moves up; boardHeight 400 and cell height 40 give y = -(200 + 20) = -220, reached
     * over duration ms.
     */
    suspend fun execute() {
        // Same target as Player2OffsetSnap. x stays 0, so the card moves straight up from its
        // current offset.
        state.animations().offset.animateTo(
            Offset(0f, -(viewModel.boardHeight() / 2f + BoardViewModel.cardSize.height / 2f)),
            tween(duration)
        )
    }
}
