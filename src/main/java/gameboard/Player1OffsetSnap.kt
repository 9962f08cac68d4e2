package gameboard

import androidx.compose.ui.geometry.Offset
import card.BoardState
import board.BoardViewModel

// Instant row shift: move the card left by half the board width plus half a card
internal class Player1OffsetSnap(
    private val state: BoardState,
    private val viewModel: GameBoardViewModel
) {
    /**
     * Negative x moves left; with boardWidth 300 and card width 40 the offset is -(150 + 20) =
     * -170.
     */
    suspend fun execute() {
        // y is 0, so the card only shifts sideways; the tween version targets this same point.
        state.animations().offset.snapTo(
            Offset(-(viewModel.boardWidth() / 2f + BoardViewModel.cardSize.width / 2f), 0f)
        )
    }
}
