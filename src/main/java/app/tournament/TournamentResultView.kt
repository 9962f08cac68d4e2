/*
 * Shows the end-of-tournament popup for one TournamentResult: a background and title strip, a
 * close button, the player's own rank, score and optional coin reward, and a podium with up to
 * three winners. TournamentResultView lays out the popup and calls WinnerSlot once per podium
 * place. The isLarge flag from ScreenSizeChecker picks between two sets of hard-coded sizes and
 * offsets throughout. The close button is the only interaction; it plays a sound and asks
 * AppViewModel to clear the overlay.
 */
package app.tournament

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import com.velteno.common.network.model.TournamentResult
import com.velteno.common.network.model.TournamentWinner
import avatar.PlayerAvatar
import app.core.SoundPlayer
import app.ui.AppViewModel
import app.ui.units.DimensionUtils
import app.images.PlayerColors
import app.images.ImageResources
import app.images.ScreenSizeChecker
import java.util.Locale

/**
 * Builds the popup at 60% of the available width, centred in the screen. The background images,
 * close-button row and content column are all stacked in one inner Box.
 */
@Composable
fun TournamentResultView(appViewModel: AppViewModel, result: TournamentResult) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // The tablet check runs once, when the view is first composed, and is kept across
    // recompositions; every later size and offset choice reads this value.
    val isLarge = remember { ScreenSizeChecker.isTablet(config) }
    val font = FontFamily(Font(R.font.genovast))

    BoxWithConstraints(Modifier.fillMaxSize()){
        // For example, a maxWidth of 800dp gives a 480dp-wide popup; the height comes from the
        // content.
        val desiredWidth = maxWidth * 0.6f
        val modifier = Modifier
            .width(desiredWidth)
            .align(Alignment.Center)
        Box(
            modifier = modifier
        ) {
            // matchParentSize sizes the background to the Box after the other children are
            // measured, so the background never makes the popup bigger; Crop fills that area
            // without distortion.
            Image(
                rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                null,
                Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
            // The title strip spans the full popup width and is pinned to the top, raised by 1dp
            // so it sits flush with the top edge.
            Image(
                rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_back)),
                null,
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .offset(y = -1.dp),
                contentScale = ContentScale.Crop
            )
            // The full-width row with End arrangement places the close button in the top-right
            // corner of the popup.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The button's square size is DimensionUtils.dpToPx(40) used as dp. The offset
                // pulls it inward by 12dp on tablets or 6dp otherwise, and down by 11dp or 1dp.
                Image(
                    painterResource(R.drawable.close_button),
                    null,
                    modifier = Modifier
                        .size(DimensionUtils.dpToPx(40).dp, DimensionUtils.dpToPx(40).dp)
                        .offset(
                            x = -(if (isLarge) 12 else 6).dp,
                            y = if (isLarge) 11.dp else 1.dp
                        )
                        .clickable {
                            // The click sound is started before the overlay is cleared, so it is
                            // requested while the popup is still shown.
                            SoundPlayer.getInstance().playButton()
                            appViewModel.clearOverlay()
                        }
                )
            }
        // The content column sits in the same Box as the background, drawn over it and raised by
        // 10dp.
        Column(
            Modifier
                .fillMaxWidth()
                .offset(y = (-10).dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(DimensionUtils.dpToPx(16).dp))
            Text(
                stringResource(R.string.TOURNAMENT_RESULT),
                color = Color.White,
                fontFamily = font,
                fontSize = DimensionUtils.dpToPx(25).sp
            )
            Spacer(Modifier.height(DimensionUtils.dpToPx(32).dp))
            // SpaceBetween pushes the player's stats column to the start and the podium Box to the
            // end. The top padding of 40dp or 20dp leaves room for the winners drawn above the
            // podium.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (isLarge) 40.dp else 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This reads as the ranking label followed by, for example, "3 / 50", where 50 is
                // the tournament's playerCount.
                Text(
                    stringResource(R.string.TOURNAMENT_RESULT_RANKING) + " " + result.rank + " / " + result.tournament.playerCount,
                    color = Color.White,
                    fontFamily = font,
                    fontSize = DimensionUtils.dpToPx(17).sp
                )
                Spacer(Modifier.height(DimensionUtils.dpToPx(8).dp))
                Text(
                    stringResource(R.string.TOURNAMENT_RESULT_SCORE) + " " + result.score,
                    color = Color.White,
                    fontFamily = font,
                    fontSize = DimensionUtils.dpToPx(17).sp
                )
                // The reward label, coin image and amount appear only for a positive reward; a
                // zero reward hides the whole block.
                if (result.reward > 0) {
                    Spacer(Modifier.height(DimensionUtils.dpToPx(16).dp))
                    Text(
                        stringResource(R.string.TOURNAMENT_RESULT_REWARD),
                        color = Color.White,
                        fontFamily = font,
                        fontSize = DimensionUtils.dpToPx(20).sp
                    )
                    Spacer(Modifier.height(DimensionUtils.dpToPx(4).dp))
                    Image(
                        painterResource(R.drawable.coin_3),
                        null,
                        modifier = Modifier.size(DimensionUtils.dpToPx(50).dp, DimensionUtils.dpToPx(50).dp)
                    )
                    Spacer(Modifier.height(DimensionUtils.dpToPx(4).dp))
                    Text(
                        result.reward.toString(),
                        color = Color.White,
                        fontFamily = font,
                        fontSize = DimensionUtils.dpToPx(20).sp
                    )
                }
            }
            // Podium: first place in the middle, second on the left, third on the right
            Box {
                // Each place is drawn only if the winners list holds that index, so lists with
                // fewer than three entries do not go out of range. Index 0 is first place. Its
                // slot is raised highest, 110dp on tablets or 60dp otherwise, and gets the widest
                // column and largest avatar, for example 70dp wide with a 50dp avatar on a phone.
                if (result.winners.size > 0) {
                    WinnerSlot(result.winners[0],
                        context,
                        Modifier
                            .align(Alignment.Center)
                            .offset(y = -(if (isLarge) 110 else 60).dp)
                            .width((if (isLarge) 100 else 70).dp),
                        (if (isLarge) 70 else 50).dp,
                        16,
                        -(if (isLarge) 7 else 5).dp,
                        -7.dp)
                }
                if (result.winners.size > 1) {
                    // Second place is centred over the podium and then moved left. On a phone that
                    // is 75dp left and 45dp up, which places it lower than first place.
                    WinnerSlot(result.winners[1],
                        context,
                        Modifier
                            .align(Alignment.Center)
                            .offset(
                                x = -(if (isLarge) 120 else 75).dp,
                                y = -(if (isLarge) 75 else 45).dp
                            )
                            .width(if (isLarge) 100.dp else 60.dp),
                        (if (isLarge) 50 else 40).dp,
                        12,
                        -2.dp,
                        -3.dp)
                }
                if (result.winners.size > 2) {
                    // Third place mirrors second place to the right and sits slightly lower, 40dp
                    // up on a phone, with the smallest avatar.
                    WinnerSlot(result.winners[2],
                        context,
                        Modifier
                            .align(Alignment.Center)
                            .offset(
                                x = (if (isLarge) 120 else 75).dp,
                                y = -(if (isLarge) 65 else 40).dp
                            )
                            .width((if (isLarge) 100 else 60).dp),
                        (if (isLarge) 45 else 30).dp,
                        10,
                        -2.dp,
                        -2.dp)
                }
                // The podium is 200x100dp scaled by 2.0 on tablets, giving 400x200dp, or by 1.25
                // otherwise, giving 250x125dp. Its size sets the Box size that the winner slots
                // are centred against.
                Image(painterResource(R.drawable.podium), null, Modifier.size(200.dp*(if(isLarge)2.0f else 1.25f), 100.dp*(if(isLarge)2.0f else 1.25f)))
            }
            }
            Spacer(Modifier.height(DimensionUtils.dpToPx(8).dp))
        }
        }
    }
}

/**
 * Draws one podium place as a column of avatar, username and score. The caller supplies the
 * column's modifier with its position and width, plus the avatar size, username font size and the
 * upward offsets for both text lines. Those offsets pull the text closer to the avatar.
 */
@Composable
private fun WinnerSlot(
    winner: TournamentWinner,
    context: Context,
    modifier: Modifier,
    avatarSize: Dp,
    usernameFontSize: Int,
    usernameOffset: Dp,
    scoreOffset: Dp
) {
    val player = winner.player
    // A winner with no score record is shown with a score of 0.
    val score = winner.score?.score ?: 0
    // Lowercasing with Locale.ROOT keeps the country code independent of the device language's
    // case rules.
    val country = player.countryCode.lowercase(Locale.ROOT)
    ImageResources.flagRes(country, context)
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PlayerAvatar(
            player.picture,
            player.countryCode,
            modifier = Modifier.size(avatarSize, avatarSize)
        )
        // maxLines of 1 keeps a long username on one line inside the slot's fixed width. The
        // colour comes from the player's own usernameColor value.
        Text(
            player.username,
            Modifier.offset(y = usernameOffset),
            color = PlayerColors.toColor(player.usernameColor),
            fontFamily = FontFamily(Font(R.font.genovast)),
            fontSize = DimensionUtils.dpToPx(usernameFontSize).sp,
            maxLines = 1
        )
        // Scores use a fixed size-10 font in black for every place; only the username size changes
        // with the podium position.
        Text(
            score.toString(),
            Modifier.offset(y = scoreOffset),
            color = Color.Black,
            fontFamily = FontFamily(Font(R.font.genovast)),
            fontSize = DimensionUtils.dpToPx(10).sp,
            maxLines = 1
        )
    }
}
