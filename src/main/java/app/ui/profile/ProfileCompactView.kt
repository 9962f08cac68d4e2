/*
 * Draws a compact player card that fills the space it is given. A background image sits against
 * the right edge. The avatar is a square on the left whose side equals the available height. A
 * text column to the right shows the username, the score and, only when showCoins is true, the
 * coin count. Every box size comes from the measured constraints, and icon, gap and font sizes go
 * through scaledSize.
 */
package app.ui.profile

import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import avatar.PlayerAvatar as ProfilePicture
import app.images.PlayerColors
import com.velteno.common.network.model.Player
import com.velteno.ixdaza.R
import app.ui.units.DimensionUtils.dpToPx as scaledSize
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.Color

/**
 * Composable pour afficher le profil du joueur en mode compact
 */
@Composable
fun ProfileCompactView(
    player: Player,
    modifier: Modifier = Modifier,
    showCoins: Boolean
) {
    // BoxWithConstraints exposes the incoming maximum width and height so the children can be
    // sized relative to them, and fillMaxSize makes the box take that full space.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize()
    ) {
        // All later sizes come from these two values. For example, in a space 300.dp wide and
        // 80.dp tall, the background is 260.dp by 73.6.dp, the avatar 80 by 80, and the info
        // column 204 by 72, shifted 16.dp left of the right edge.
        val maxHeight = maxHeight
        val maxWidth = maxWidth

        // Fond + photo de profil
        Image(
            painter = painterResource(R.drawable.profil_back),
            contentDescription = null,
            modifier = Modifier
                .size(maxWidth - maxHeight / 2, (maxHeight.value * 0.92).dp)
                .align(Alignment.CenterEnd),
            contentScale = ContentScale.Fit
        )
        // The avatar is declared after the background, so it is drawn on top. The background's
        // left edge sits at maxHeight / 2, which means the right half of the avatar overlaps it.
        ProfilePicture(
            playerAvatar = player.picture,
            countryCode = player.countryCode,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(maxHeight, maxHeight)
        )

        // Informations du joueur
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(maxWidth - maxHeight - 16.dp, maxHeight - 8.dp)
                .offset(x = -16.dp),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start
        ) {
            // Nom du joueur
            Text(
                text = player.username,
                color = PlayerColors.toColor(player.usernameColor),
                fontSize = Dp(scaledSize(15)).value.sp,
                fontFamily = FontFamily(Font(R.font.genovast)),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Score du joueur (toujours affiché)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The trophy icon is a square of 20 scaled units, the same size as the coin icon
                // below, so the two rows line up.
                Image(
                    painter = painterResource(R.drawable.profil_trophee),
                    contentDescription = null,
                    modifier = Modifier.size(Dp(scaledSize(20)))
                )
                // This puts a gap of 4 scaled units between the icon and the number.
                Spacer(modifier = Modifier.width(Dp(scaledSize(4))))
                // The number returned by scaledSize(15) is wrapped in Dp and then reused as an sp
                // value, matching the username size. A score too wide for the column is cut with
                // an ellipsis on one line.
                Text(
                    text = player.score.toString(),
                    color = Color.White,
                    fontSize = Dp(scaledSize(15)).value.sp,
                    fontFamily = FontFamily(Font(R.font.genovast)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Montant de coins du joueur (seulement si showCoins est true)
            if (showCoins) {
                // This row is only composed when showCoins is true. Without it, SpaceEvenly
                // spreads the remaining two children over the column height.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The coin icon uses the same 20-unit size as the trophy.
                    Image(
                        painter = painterResource(R.drawable.profil_coin),
                        contentDescription = null,
                        modifier = Modifier.size(Dp(scaledSize(20)))
                    )
                    // This gap matches the 4-unit gap in the score row.
                    Spacer(modifier = Modifier.width(Dp(scaledSize(4))))
                    // The coin count is rendered like the score: white, the same font and size, on
                    // one line, with an ellipsis when too wide.
                    Text(
                        text = player.coins.toString(),
                        color = Color.White,
                        fontSize = Dp(scaledSize(15)).value.sp,
                        fontFamily = FontFamily(Font(R.font.genovast)),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
