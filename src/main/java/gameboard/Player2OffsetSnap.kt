/*
 * Snaps the offset of cardAnimationState, with no animation, to a point straight above the board
 * centre.
 */
package gameboard

import card.BoardState
import board.BoardViewModel
import androidx.compose.ui.geometry.Offset

suspend fun BoardState.Player2OffsetSnap(viewModel: GameBoardViewModel) {
    val throwOffset = this.cardAnimationState.offsetAnimation
    // Y is minus half the board height minus half a card height, so a board height of 800 with a
    // card height of 100 gives Offset(0, -450).
    throwOffset.snapTo(
        Offset(0f, -((viewModel.boardHeight() / 2) + (BoardViewModel.cardSize.height / 2)))
    )
}
