/*
 * Jumps the offset, with no tween, to half the board width plus half a card width across and 0
 * down.
 */
package gameboard

import androidx.compose.ui.geometry.Offset
import board.BoardViewModel
import card.BoardState

class MoveCenterTween(
    private val boardState: BoardState,
    private val viewModel: GameBoardViewModel
) {

    suspend operator fun invoke() {
        boardState.animations.offset
            .snapTo(
                Offset(
                    viewModel.boardWidth()/2.0f + BoardViewModel.cardSize.width/2.0f,
                    0.0f)
            )
    }
}
