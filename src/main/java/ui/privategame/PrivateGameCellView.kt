/*
 * Draws one room as a tappable row: a column with the room's name and the master's coloured name,
 * and a seat count on the right. A tap plays the button sound and records the room in the view
 * model. Only then does it open the players overlay, so that overlay finds the chosen room already
 * set.
 */
package ui.privategame

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.SoundPlayer
import app.images.PlayerColors
import app.ui.AppViewModel
import com.velteno.common.network.model.Game
import com.velteno.ixdaza.R

/**
 * One open private room: its title, its master and how many seats are taken. A tap selects the
 * room and opens its players popup, from which the player can join.
 */
@Composable
fun PrivateGameCellView(appViewModel: AppViewModel, viewModel: PrivateGameViewModel, game: Game) {
    val font = FontFamily(Font(R.font.genovast))
    val master = viewModel.getMasterPlayer(game)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                SoundPlayer.getInstance().playButton()
                viewModel.currentGame.value = game
                viewModel.gameId = game.host
                appViewModel.showOverlay(AppViewModel.AppScreen.PrivateGamePlayers)
            }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the names take the width left by the count, so the count stays at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = game.name, color = Color.Black, fontSize = 18.sp, fontFamily = font, maxLines = 1)
            // When no master is found, the row shows the room name alone.
            if (master != null) {
                Text(text = master.username, color = PlayerColors.toColor(master.usernameColor), fontSize = 14.sp, fontFamily = font, maxLines = 1)
            }
        }
        // Shows the taken seats over the view model's seat count: 3 players with a seat count of 4
        // reads 3/4.
        Text(text = "${game.players.size}/${viewModel.seatCount.value}", color = Color.Black, fontSize = 18.sp, fontFamily = font)
    }
}
