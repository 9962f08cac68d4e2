/*
 * Draws one leaderboard row at a fixed scaled height, from left to right: rank, avatar, name,
 * trophy icon and score. The rank has a fixed width and the name takes whatever width is left, so
 * the avatars line up down the list and the trophy and score stay at the right edge however long
 * the name is.
 */
package ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.images.PlayerColors
import app.ui.AppViewModel
import app.ui.units.DimensionUtils.dpToPx as scaled
import avatar.PlayerAvatar
import com.velteno.common.network.model.Player
import com.velteno.ixdaza.R

/**
 * One leaderboard row: rank, picture, coloured name and trophy score. A highlighted row (the
 * player's own) sits on the theme colour.
 */
@Composable
fun PlayerItem(appViewModel: AppViewModel, player: Player, rank: Int, highlighted: Boolean) {
    val font = FontFamily(Font(R.font.genovast))
    // The background comes before the padding, so the theme colour and its rounded corners cover
    // the padded edges too; a row that is not highlighted draws a transparent background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(scaled(44).dp)
            .background(
                if (highlighted) appViewModel.themeColor.value else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = scaled(8).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 40-unit column keeps one-digit and three-digit ranks from shifting the avatar
        // sideways.
        Text(rank.toString(), modifier = Modifier.width(scaled(40).dp), color = Color.White, fontFamily = font, fontSize = scaled(16).sp)
        PlayerAvatar(player.picture, player.countryCode, Modifier.size(scaled(36).dp))
        Spacer(modifier = Modifier.width(scaled(8).dp))
        // Weight 1 gives the name the leftover width; a long name is cut with an ellipsis on one
        // line rather than pushing the trophy and score off the row.
        Text(
            player.username,
            modifier = Modifier.weight(1f),
            color = PlayerColors.toColor(player.usernameColor),
            fontFamily = font,
            fontSize = scaled(16).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(painter = painterResource(R.drawable.profil_trophee), contentDescription = null, modifier = Modifier.size(scaled(20).dp))
        Spacer(modifier = Modifier.width(scaled(4).dp))
        Text(player.score.toString(), color = Color.White, fontFamily = font, fontSize = scaled(16).sp)
    }
}
