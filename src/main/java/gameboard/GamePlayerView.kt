/*
 * Draws one player's seat on the board: an avatar with an optional dealer marker, a team dot with
 * the name, an optional rank badge, and a status strip with status text, an announce icon and a
 * hint chip. It reads the GamePlayer, the observable values on its viewModel, and the global
 * Game.game for dealer position and mode. The status strip is composed twice, once under the
 * avatar and once pinned to the top-start of the outer Box. Only one copy gets a non-zero alpha,
 * depending on whether the player sits at position 2, but both still take up layout space. A
 * thinking ring, a speech bubble and an emote image are stacked on top of the Box.
 */
package gameboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import avatar.PlayerAvatar
import com.velteno.ixdaza.R
import app.ui.units.DimensionUtils.dpToPx as scaled
import game.Game
import engine.GameMode
import ixdaza.game.PlayerType
import app.ixdaza.multiplayer.GamePlayer
import app.ui.theme.FeedbackColor
import app.images.PlayerColors
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.ui.AppViewModel
import gameboard.GameViewModelImpl as GameViewModel

/**
 * Recomposes whenever one of the viewModel values it reads changes. The Game.game fields it reads
 * (dealer position, mode) are read directly and do not trigger a recomposition of their own.
 */
@Composable
fun GamePlayerView(appViewModel: AppViewModel, gameViewModel: GameViewModel, player: GamePlayer, modifier: Modifier = Modifier) {
        val configuration = LocalConfiguration.current
        // Because remember has no keys, this is computed once per composition of the view and is
        // not recomputed if the configuration changes. When true, it picks the larger sizes below:
        // a 90 dp avatar instead of 60, a 13 dp team dot instead of 8, and a 6 dp gap instead of
        // 4.
        val isSmallScreen = remember { ScreenSizeChecker.isTablet(configuration) }

        val isAI = remember {
            (player.type != PlayerType.Human &&
                    (Game.game.mode != GameMode.Tournament &&
                     Game.game.mode != GameMode.Multiplayer))
        }

        val playerViewModel = player.viewModel
        // True when at least one of announceInfo, statusText or hintText is set. The two status
        // rows use it to force alpha to 0 when there is nothing to show, so playerViewModel.alpha
        // only matters while content exists.
        val hasContent = (playerViewModel.announceInfo.value != null) ||
                (playerViewModel.statusText.value != null) ||
                (playerViewModel.hintText.value != null)

        // The outer Box lets the top status row, the progress ring, the bubble and the emote be
        // aligned over the centred column.
        Box(
            modifier = modifier
        ) {
            // The column stacks the avatar row, name row, optional rank badge and lower status
            // row, centred both ways.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Avatar avec statut
                Row(
                    modifier = Modifier.then(
                        if (Game.game.deal.dealerPosition == player.position)
                            Modifier.offset(x = -scaled(12).dp) else Modifier
                    ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dealer icon sits to the left of the avatar inside a centred Row, so it
                    // pushes the avatar about 12.5 units to the right. The -12 offset on the Row
                    // above pulls it back so the avatar stays nearly centred.
                    if (Game.game.deal.dealerPosition == player.position) {
                        Image(
                            painter = painterResource(R.drawable.ic_dealer),
                            contentDescription = null,
                            modifier = Modifier.size(scaled(25).dp, scaled(25).dp)
                        )
                    }

                    // The avatar size uses plain dp rather than the scaled helper, unlike the
                    // other sizes in this view.
                    PlayerAvatar(
                        player.avatar,
                        player.countryCode,
                        Modifier.size(
                            (if (isSmallScreen) 90 else 60).dp,
                            (if (isSmallScreen) 90 else 60).dp
                        )
                    )

                }

                Spacer(modifier = Modifier.height(scaled(4).dp))

                // The team dot is orange for positions 0 and 2 and red for every other position.
                // For example, position 1 gets FeedbackColor.TeamRed.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Pastille d'équipe
                    Box(
                        modifier = Modifier
                            .size((if (isSmallScreen) 13 else 8).dp)
                            .clip(CircleShape)
                            .background(
                                (if ((player.position != 0) && (player.position != 2)) FeedbackColor.TeamRed
                                else FeedbackColor.TeamOrange).color
                            )
                    )
                    // This gap follows the same isSmallScreen switch as the dot, instead of using
                    // the scaled helper.
                    Spacer(modifier = Modifier.width(if (isSmallScreen) {6.dp} else {4.dp}))
                    // The name is limited to one line, and its colour comes from player.color
                    // through PlayerColors.
                    Text(
                        player.name,
                        color = PlayerColors.toColor(player.color),
                        fontSize = scaled(16).sp,
                        fontFamily = FontFamily(Font(R.font.genovast)),
                        maxLines = 1
                    )
                }
                // The trophy and rank are shown only in modes whose hasRanking is true. Otherwise
                // the rows are not composed at all and take no space.
                if (Game.game.mode.hasRanking) {
                    // Badge de rang
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.profil_trophee),
                            contentDescription = null,
                            modifier = Modifier.size(scaled(20).dp, scaled(20).dp)
                        )

                        Spacer(modifier = Modifier.width(scaled(4).dp))

                        // The rank is shown as its string form, with no formatting.
                        Text(
                            text = "${player.rank}",
                            color = Color.White,
                            fontSize = scaled(16).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }
                }

                // The lower status row follows. Its alpha is the viewModel alpha only when
                // hasContent is true and the position is not 2, and 0 otherwise. It keeps its
                // 30-unit height even when invisible, so the column layout does not jump.
                Spacer(modifier = Modifier.height(scaled(2).dp))

                // Ligne de statut sous l'avatar, transparente pour la position 2
                Row(
                    modifier = Modifier
                        .alpha(if (hasContent && player.position != 2) playerViewModel.alpha.value else 0f)
                        .height(scaled(30).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Status text appears first when set.
                    playerViewModel.statusText.value?.let {
                        Text(
                            it,
                            color = Color.White,
                            fontSize = scaled(14).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }
                    // This gap is added only between status text and an announce icon, so a lone
                    // item has no leading space.
                    if (playerViewModel.statusText.value != null && playerViewModel.announceInfo.value != null) {
                        Spacer(modifier = Modifier.width(scaled(4).dp))
                    }
                    // The announce badge is a white 25-unit circle holding a 15-unit icon.
                    if (playerViewModel.announceInfo.value != null) {
                        Box(
                            modifier = Modifier
                                .size(scaled(25).dp, scaled(25).dp)
                                .clip(CircleShape)
                                .background(Color.White)
                        ) {
                            // announceIcon turns the ordinal of announceInfo and the current
                            // context into a drawable id for painterResource. The !! is reached
                            // only inside the non-null check above.
                            Image(
                                painter = painterResource(
                                    playerViewModel.announceIcon(
                                        playerViewModel.announceInfo.value!!.ordinal,
                                        LocalContext.current
                                    )
                                ),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(scaled(15).dp, scaled(15).dp)
                                    .align(Alignment.Center)
                            )
                        }
                    }
                    // The spacer parts the hint from the status or announce before it, so it shows
                    // only when hintText and one of them are set.
                    if ((playerViewModel.statusText.value != null || playerViewModel.announceInfo.value != null) && playerViewModel.hintText.value != null) {
                        Spacer(modifier = Modifier.width(scaled(4).dp))
                    }
                    // The hint is drawn as white centred text on a black surface with rounded
                    // 3-unit corners.
                    playerViewModel.hintText.value?.let {
                        Surface(
                            modifier = Modifier.clip(RoundedCornerShape(scaled(3).dp)),
                            color = Color.Black
                        ) {
                            Text(
                                it,
                                modifier = Modifier.padding(
                                    start = scaled(5).dp,
                                    top = scaled(2).dp,
                                    end = scaled(5).dp,
                                    bottom = scaled(2).dp
                                ),
                                color = Color.White,
                                fontSize = scaled(14).sp,
                                fontFamily = FontFamily(Font(R.font.genovast)),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

            }

            // Ligne de statut en haut, visible seulement pour la position 2
            Row(
                modifier = Modifier
                    .alpha(if (hasContent && player.position == 2) playerViewModel.alpha.value else 0f)
                    .height(scaled(30).dp)
                    .align(Alignment.TopStart),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This is the top-start copy of the status row. It is visible only for position 2
                // when hasContent is true, and it is the mirror image of the lower row.
                playerViewModel.statusText.value?.let {
                    Text(
                        it,
                        color = Color.White,
                        fontSize = scaled(14).sp,
                        fontFamily = FontFamily(Font(R.font.genovast))
                    )
                }
                if (playerViewModel.statusText.value != null && playerViewModel.announceInfo.value != null) {
                    Spacer(modifier = Modifier.width(scaled(4).dp))
                }
                if (playerViewModel.announceInfo.value != null) {
                    // The same announce badge as in the lower row, but with a 20-unit circle
                    // instead of 25. The 15-unit icon is unchanged.
                    Box(
                        modifier = Modifier
                            .size(scaled(20).dp, scaled(20).dp)
                            .clip(CircleShape)
                            .background(Color.White)
                    ) {
                        Image(
                            painter = painterResource(
                                playerViewModel.announceIcon(
                                    playerViewModel.announceInfo.value!!.ordinal,
                                    LocalContext.current
                                )
                            ),
                            contentDescription = null,
                            modifier = Modifier
                                .size(scaled(15).dp, scaled(15).dp)
                                .align(Alignment.Center)
                        )
                    }
                }
                // Same condition as the lower row: hintText and either statusText or announceInfo
                // must be set.
                if ((playerViewModel.statusText.value != null || playerViewModel.announceInfo.value != null) && playerViewModel.hintText.value != null) {
                    Spacer(modifier = Modifier.width(scaled(4).dp))
                }
                // The hint chip is identical to the one in the lower row.
                playerViewModel.hintText.value?.let {
                    Surface(
                        modifier = Modifier.clip(RoundedCornerShape(scaled(3).dp)),
                        color = Color.Black
                    ) {
                        Text(
                            it,
                            modifier = Modifier.padding(
                                start = scaled(5).dp,
                                top = scaled(2).dp,
                                end = scaled(5).dp,
                                bottom = scaled(2).dp
                            ),
                            color = Color.White,
                            fontSize = scaled(14).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // Indicateur de progression
            if (playerViewModel.isThinking.value) {
                // The ring is shown only while isThinking is true. It is anchored top-centre and
                // shifted 25 units to the right, beside the avatar.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .size(scaled(15).dp, scaled(15).dp)
                        .offset(scaled(25).dp, scaled(0).dp)
                ) {
                    // A complete ring at 30% white alpha acts as the track behind the real
                    // progress arc.
                    CircularProgressIndicator(
                        progress = 1f,
                        modifier = Modifier.size(scaled(15).dp, scaled(15).dp),
                        color = Color.White.copy(alpha = 0.3f),
                        strokeWidth = scaled(3).dp
                    )
                    // The arc is drawn over the track. Material treats progress as a fraction of
                    // the full circle, so a value of 0.5 fills half the ring.
                    CircularProgressIndicator(
                        progress = playerViewModel.progress.value.toFloat(),
                        modifier = Modifier.size(scaled(15).dp, scaled(15).dp),
                        color = Color.White,
                        strokeWidth = scaled(3).dp
                    )
                }
            }

            // Bulle de message
            if (playerViewModel.bubbleText.value != null) {
                // The speech bubble is anchored to the top-end corner, then moved 10 units right
                // and 10 units up, so it pokes out past the Box.
                Box(
                    modifier = Modifier
                        .offset(scaled(10).dp, -scaled(10).dp)
                        .align(Alignment.TopEnd)
                ) {
                    // FillBounds stretches the bubble image to exactly 65 by 50 units, whatever
                    // its aspect ratio.
                    Image(
                        painter = painterResource(R.drawable.bubble),
                        contentDescription = null,
                        modifier = Modifier
                            .size(scaled(65).dp, scaled(50).dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.FillBounds
                    )
                    // The text is raised 4 units so it sits in the body of the bubble rather than
                    // its centre. The !! is guarded by the null check on bubbleText.
                    Text(
                        playerViewModel.bubbleText.value!!,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(0.dp, -scaled(4).dp),
                        color = Color.White,
                        fontSize = scaled(11).sp,
                        fontFamily = FontFamily(Font(R.font.genovast))
                    )
                }
            }

            // The emote name is resolved to a drawable through ImageResources.avatarRes with the
            // current context.
            playerViewModel.emoteName.value?.let {
                // The emote sits at the top-end corner. While a bubble is shown it moves down 25
                // units, so it falls below most of the bubble, which reaches from -10 to about 40.
                Image(
                    painter = painterResource(ImageResources.avatarRes(it, LocalContext.current)),
                    contentDescription = null,
                    modifier = Modifier
                        .size(scaled(30).dp, scaled(30).dp)
                        .align(Alignment.TopEnd)
                        .offset(y = if (playerViewModel.bubbleText.value != null) scaled(25).dp else 0.dp)
                )
            }
        }
    }
