/*
 * Slides the offset with the default spec to x zero and y at half the board height plus half the
 * card height.
 */
package gameboard

import androidx.compose.ui.geometry.Offset
import board.BoardViewModel
import card.BoardState

suspend fun moveSlideToCenter(
    board: BoardState, viewModel: GameBoardViewModel
) {
    // Example: a board height of 800 and a card height of 100 give Offset(0, 450).
    board.animations().offset().animateTo(
        Offset(
            0f, viewModel.boardHeight() / 2 + BoardViewModel.cardSize.height / 2
        )
    )
}
