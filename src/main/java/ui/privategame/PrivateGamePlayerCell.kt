/*
 * Draws one player's row in a private game: avatar, username, a trophy icon with the score, and
 * accept/refuse buttons when `showButtons` is true and the player is waiting. Waiting players have
 * their name, trophy and score drawn at 0.75 alpha instead of full opacity. Each size except the
 * first spacer goes through `dpToPx` before being used as dp. Taps only call `didAccept` or
 * `didRefuse`, so the caller decides what happens.
 */
package ui.privategame

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.images.ImageResources
import app.images.PlayerColors
import app.ui.AppViewModel
import app.ui.units.dpToPx
import com.velteno.common.network.model.Player
import com.velteno.ixdaza.R
import java.util.Locale
import avatar.PlayerAvatar

@Composable
fun PrivateGamePlayerCell(
    appViewModel: AppViewModel,
    player: Player,
    showButtons: Boolean,
    didAccept: () -> Unit,
    didRefuse: () -> Unit
) {
    // Only human players have a flag and a picture to resolve
    if (!player.ai) {
        // `Locale.ROOT` keeps the lowercasing the same on every device locale, so a code like "TR"
        // always becomes "tr" and never picks up locale-specific letter rules.
        ImageResources.flagRes(player.countryCode.lowercase(Locale.ROOT), LocalContext.current)
    }
    if (!player.ai) {
        ImageResources.avatarRes(player.picture, LocalContext.current)
    }
    // The row's 50-unit height matches the avatar's 50-unit size, so the avatar fills the row
    // vertically and everything else is centred on it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dpToPx().dp)
            .padding(start = 16.dpToPx().dp, end = 16.dpToPx().dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlayerAvatar(
            playerAvatar = player.picture,
            countryCode = player.countryCode,
            modifier = Modifier.size(50.dpToPx().dp, 50.dpToPx().dp),
        )
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            text = player.username,
            modifier = Modifier.alpha(if (player.isWaiting) 0.75f else 1.0f),
            color = PlayerColors.toColor(player.usernameColor),
            fontSize = 20.dpToPx().sp,
            fontFamily = FontFamily(
                Font(R.font.genovast)
            )
        )
        // Inside a `Row`, `weight(1f)` takes all leftover width, pushing the trophy, score and any
        // buttons to the end whatever the username's length.
        Spacer(modifier = Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.profil_trophee),
            contentDescription = null,
            modifier = Modifier.size(30.dpToPx().dp,30.dpToPx().dp).alpha(if (player.isWaiting) 0.75f else 1.0f)
        )
        Spacer(modifier = Modifier.width(16.dpToPx().dp))
        // The fixed 80-unit width with centred text keeps scores lined up across rows, whether the
        // score is 7 or 1250.
        Text(
            text = player.score.toString(),
            modifier = Modifier
                .width(80.dpToPx().dp)
                .alpha(if (player.isWaiting) 0.75f else 1.0f),
            color = Color.White,
            fontSize = 20.dpToPx().sp,
            fontFamily = FontFamily(
                Font(R.font.genovast)
            ),
            textAlign = TextAlign.Center
        )
        // Both conditions must hold; otherwise the row ends at the score column.
        if (showButtons && player.isWaiting) {
            Spacer(modifier = Modifier.width(16.dpToPx().dp))
            // A tap only calls `didAccept`; nothing here hides the buttons, so they stay until the
            // caller passes a player who is no longer waiting or sets `showButtons` to false.
            Image(
                painter = painterResource(R.drawable.ic_accept),
                contentDescription = null,
                modifier = Modifier
                    .size(35.dpToPx().dp, 35.dpToPx().dp)
                    .clickable { didAccept() }
            )
            Spacer(modifier = Modifier.width(10.dpToPx().dp))
            Image(
                painter = painterResource(R.drawable.ic_refuse),
                contentDescription = null,
                modifier = Modifier
                    .size(35.dpToPx().dp, 35.dpToPx().dp)
                    .clickable { didRefuse() }
            )
        }
    }
}
