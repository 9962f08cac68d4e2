/*
 * Shows the game view model's message over the table as white text on a translucent black strip.
 * With no message, only the empty box is laid out, so the caller's modifier still keeps its place.
 */
package hc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import gameboard.GameViewModelImpl as GameViewModel

/** The local game's message (whose turn, what was taken), shown in a corner of the table. */
@Composable
fun GameBoardOverlay(gameViewModel: GameViewModel, modifier: Modifier = Modifier) {
    // Reading the state here makes the overlay recompose whenever the message changes.
    val message = gameViewModel.message.value
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (message != null) {
            Text(
                message,
                modifier = Modifier.background(Color.Black.copy(alpha = 0.6f)).padding(4.dp),
                color = Color.White
            )
        }
    }
}
