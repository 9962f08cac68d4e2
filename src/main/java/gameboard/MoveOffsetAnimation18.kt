package gameboard

import androidx.compose.ui.geometry.Offset

/**
 * Snaps the card above centre by half the played-cards height plus half a card.
 */
suspend fun GameBoardState.MoveOffsetAnimation(viewModel: GameBoardViewModel) {
    val throwOffset = this.cardAnimationState.offsetAnimation
    throwOffset.snapTo(
        Offset(0f, -((viewModel.playedCardsHeight / 2) + (dimens.cardSize.height / 2)))
    )
}
