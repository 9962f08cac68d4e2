/*
 * Tweens the offset of cardAnimationState to a point right of the board centre, keeping y at zero.
 */
package gameboard

import card.BoardState
import board.BoardViewModel
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

suspend fun BoardState.Player3OffsetTween(viewModel: GameBoardViewModel, duration: Int) {
    val throwOffset = this.cardAnimationState.offsetAnimation
    // X is half the board width plus half a card width, so a width of 600 with a card width of 80
    // targets x = 340.
    throwOffset.animateTo(
        targetValue =  Offset(x = ((viewModel.boardWidth() / 2) + (BoardViewModel.cardSize.width / 2)), y = 0f),
        animationSpec = tween(duration)
    )
}
