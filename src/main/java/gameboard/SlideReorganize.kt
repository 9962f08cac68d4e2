package gameboard

import androidx.compose.ui.geometry.Offset
import card.BoardState
import board.BoardViewModel

// Reorganize: snap the card to its final position
internal class SlideReorganize(
    private val state: BoardState,
    private val boardSlideX: Float,
    private val slideY: Float
) {
    /**
     * Lift is read once here; e.g. slideY 100 with lift offset 12 gives 88 while lifted, else 100.
     */
    suspend fun execute() {
        // Raise the card by the lift offset while the state is lifted
        val finalYOffset = slideY + if (state.isLifted()) -BoardViewModel.raiseOffset else 0f
        // A snap, so any running card slide is cancelled and the offset jumps.
        state.animations().offset.snapTo(Offset(boardSlideX, finalYOffset))
    }
}
