/*
 * Draws one tournament leaderboard row: the rank, the avatar, the username in the player's color,
 * and a score column on the right showing games played against the tournament's maximum. Every
 * size goes through scaleDimension before it becomes dp or sp, so the whole row scales with that
 * conversion. A selected row gets a dark overlay through its modifier.
 */
package app.tournament

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velteno.common.network.model.PlayerTournamentScore
import com.velteno.common.network.model.Tournament
import com.velteno.ixdaza.R
import avatar.PlayerAvatar
import app.images.PlayerColors
import app.ui.units.DimensionUtils.dpToPx as scaleDimension
import app.ui.AppViewModel

@Composable
fun PlayerTournamentCell(appViewModel: AppViewModel, player: PlayerTournamentScore, tournament: Tournament, rank: Int, selected: Boolean) {
    // A selected cell gets a translucent dark background
    val cellModifier = Modifier
                .fillMaxWidth()
                .height(scaleDimension(50).dp)
                .let {
                    // An unselected cell keeps the modifier as it is, because chaining the empty
                    // Modifier adds nothing.
                    if(selected) { it.then(Modifier.background(Color.Black.copy(alpha = 0.3f))) } else it.then(Modifier)
                }

    Row(
        cellModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center) {
        // The rank has a fixed width, so one-digit and three-digit ranks line up in the same
        // column on every row.
        Text(
            rank.toString(),
            modifier = Modifier.width(scaleDimension(60).dp),
            color = Color.White,
            fontSize = scaleDimension(20).sp,
            fontFamily = FontFamily(Font(R.font.genovast)),
            textAlign = TextAlign.Center,
        )
        // The avatar is a square as tall as the row, so it fills the cell from top to bottom.
        PlayerAvatar(
            playerAvatar = player.picture,
            countryCode = player.countryCode,
            modifier = Modifier.size(scaleDimension(50).dp, scaleDimension(50).dp),
        )
        Spacer(modifier = Modifier.width(scaleDimension(16).dp))
        // Row measures the children that have no weight against the width still free, so the name
        // takes 60% of what is left after the rank, avatar and spacer. For example, 200 dp left
        // gives 120 dp, and maxLines keeps a long name on one line.
        Text(
            player.username,
            modifier = Modifier.fillMaxWidth(0.6f),
            color = PlayerColors.toColor(player.userColor),
            fontSize = scaleDimension(20).sp,
            fontFamily = FontFamily(Font(R.font.genovast)),
            maxLines = 1,
        )
        // The weighted spacer is measured last and takes all leftover width, which pushes the
        // score column to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "${stringResource(R.string.TOURNAMENT_CELL_SCORE)} ${player.score}",
                color = Color.White,
                fontSize = scaleDimension(15).sp,
                fontFamily = FontFamily(Font(R.font.genovast))
            )

            // With gameCount 3 and maxGameCount 10, this shows the label followed by "3 / 10".
            Text(
                "${stringResource(R.string.TOURNAMENT_NB_GAME_PLAYED)} ${player.gameCount} / ${tournament.maxGameCount}",
                color = Color.White,
                fontSize = scaleDimension(12).sp,
                fontFamily = FontFamily(Font(R.font.genovast)),
                maxLines = 1
            )
        }
        // This trailing gap keeps the score column off the row's right edge.
        Spacer(modifier = Modifier.width(scaleDimension(16).dp))
    }
}
