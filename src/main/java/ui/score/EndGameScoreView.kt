/*
 * Shows a dimmed full-screen popup with a summary of each entry in viewModel.rounds, and closes it
 * on the first tap. When the view enters composition it records the screen with ScreenTracker and
 * calls viewModel.onShown, and when it leaves it calls onDisposed. The headline under the title
 * depends only on the first entry. Each entry gets a row with both player names in their colors, a
 * GaugeView scaled to the rules' targetPoints, and a trophy count for each player adjusted by that
 * entry's result. The backdrop and the close button share one enabled flag, so one tap turns both
 * off before onClosed runs.
 */
package ui.score

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import app.core.ScreenTracker
import app.images.PlayerColors
import app.images.ScreenSizeChecker
import app.ui.gauge.GaugeView
import app.ui.units.DimensionUtils
import game.Game
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.ixdaza.multiplayer.IxdazaRules as GameRule
import kotlin.math.max

@Composable
fun EndGameScoreView(viewModel: GameScoreViewModel = viewModel()) {
    // Cleared on the first close so the popup is closed only once
    val enabled = remember {mutableStateOf(true)}
    // Used only to load the popup background drawable through ContextCompat; the other images go
    // through painterResource.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // remember has no key, so the tablet check runs on the first composition only and is not rerun
    // if the configuration changes while the view stays composed. It picks only the close button's
    // size and offset.
    val biggerScreen = remember { ScreenSizeChecker.isTablet(configuration) }
    // The key is a constant, so the effect runs once on entering composition and is not restarted
    // on recomposition; onDispose runs once when the view leaves.
    DisposableEffect(true) {
        ScreenTracker.trackScreen("end_score_view", "EndGameScoreView")
        // Called after trackScreen in the same effect, so the screen is recorded before the view
        // model is notified.
        viewModel.onShown()
        onDispose {
            viewModel.onDisposed()
        }
    }
    // The clickable Surface covers the whole screen at 40% black. The panel's Image, Text and
    // layout children add no click handling, so a tap on the panel itself also reaches this
    // handler and closes the popup.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = enabled.value) {
                // The flag is cleared before onClosed is called, so the recomposition turns off
                // this handler and the close button's handler together.
                enabled.value = false
                viewModel.onClosed()
            },
        color = Color.Black.copy(alpha = 0.4f)
    ) {
        Box {
            // The panel size goes through DimensionUtils.dpToPx before being used as dp, as do all
            // text sizes and spacers inside it. The close button below uses plain dp values chosen
            // by biggerScreen instead.
            Box(
                modifier = Modifier
                    .width(DimensionUtils.dpToPx(570).dp)
                    .height(DimensionUtils.dpToPx(230).dp)
                    .align(Alignment.Center)
            ) {
                // The drawable is stretched with FillBounds to the panel's exact width and height.
                // Its aspect ratio is not kept.
                Image(
                    painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
                // Everything, the title and every round row, is stacked and centred vertically
                // inside the fixed-height panel. The 20 dp horizontal padding is a plain dp value
                // and is not passed through dpToPx.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.MULTI_GAME_RESULT),
                        color = Color.White,
                        fontSize = DimensionUtils.dpToPx(20).sp,
                        fontFamily = FontFamily(
                            Font(R.font.genovast)
                        )
                    )
                    Spacer(Modifier.height(DimensionUtils.dpToPx(2).dp))
                    // Only rounds[0] decides the headline. An empty list shows the title with no
                    // headline but keeps the spacers.
                    val rounds = viewModel.rounds.value
                    if (rounds.isNotEmpty()) {
                        // A result of 2 fills GAME_RESULT with both names of the first entry, e.g.
                        // "Ann / Bob". A result of 1 shows GAME_RESULT_DRAW. Any other value, zero
                        // or negative included, shows no headline line.
                        if (rounds[0].result == 2) {
                            Text(
                                text = stringResource(
                                    R.string.GAME_RESULT,
                                    "${rounds[0].firstPlayerName} / ${rounds[0].secondPlayerName}"
                                ),
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(14).sp,
                                fontFamily = FontFamily(
                                    Font(R.font.genovast)
                                )
                            )
                        }
                        else {
                            // This branch is reached only when the result is not 2. Only the value
                            // 1 adds a line here.
                            if (rounds[0].result == 1) {
                                Text(
                                    text = stringResource(R.string.GAME_RESULT_DRAW),
                                    color = Color.White,
                                    fontSize = DimensionUtils.dpToPx(14).sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.genovast)
                                    )
                                )
                            }
                        }
                    }
                    // The list is read again rather than reusing rounds. Both reads happen in the
                    // same composition pass.
                    Spacer(Modifier.height(DimensionUtils.dpToPx(20).dp))
                    // One row is built per entry, in list order, each followed by a 12-unit
                    // spacer. The panel height stays fixed however many entries there are.
                    for (round in viewModel.rounds.value) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The names are right-aligned in a fixed 120-unit column and cut to
                            // one line, so they sit flush against the gauge.
                            Column(
                                modifier = Modifier.width(DimensionUtils.dpToPx(120).dp)
                            ) {
                                // PlayerColors.toColor maps the stored player color to the Compose
                                // color used for the name text.
                                Text(
                                    text = round.firstPlayerName,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = PlayerColors.toColor(round.firstPlayerColor),
                                    fontSize = DimensionUtils.dpToPx(18).sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.genovast)
                                    ),
                                    textAlign = TextAlign.End,
                                    maxLines = 1
                                )
                                Text(
                                    text = round.secondPlayerName,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = PlayerColors.toColor(round.secondPlayerColor),
                                    fontSize = DimensionUtils.dpToPx(18).sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.genovast)
                                    ),
                                    textAlign = TextAlign.End,
                                    maxLines = 1
                                )
                            }
                            // These two 8-unit spacers put an equal gap on each side of the gauge.
                            Spacer(Modifier.width(DimensionUtils.dpToPx(8).dp))
                            // The cast throws ClassCastException when Game.instance.rules is not a
                            // GameRule. Its targetPoints is the upper end of every gauge.
                            GaugeView(
                                value = round.score,
                                max = (Game.instance.rules as GameRule).targetPoints,
                                color = round.team.color,
                                modifier = Modifier.size(
                                    width = DimensionUtils.dpToPx(250).dp, height = DimensionUtils.dpToPx(
                                        30
                                    ).dp
                                )
                            )
                            // Unlike the name column, the trophy column has no fixed width. It
                            // fills whatever width the row has left.
                            Spacer(Modifier.width(DimensionUtils.dpToPx(8).dp))
                            // Holds two rows, the first player's trophies and then the second
                            // player's. Each row starts with the same 18-unit trophy icon.
                            Column(
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // A fixed resource loaded with painterResource, not the
                                    // ContextCompat path used for the popup background.
                                    Image(
                                        painter = painterResource(R.drawable.profil_trophee),
                                        contentDescription = null,
                                        modifier = Modifier.size(
                                            width = DimensionUtils.dpToPx(18).dp,
                                            height = DimensionUtils.dpToPx(18).dp
                                        ),
                                    )
                                    Spacer(Modifier.width(DimensionUtils.dpToPx(4).dp))
                                    // Shows the trophies after the change, floored at zero. For
                                    // example, 10 trophies with a result of 2 shows 12, and 0
                                    // trophies with a result of -1 shows 0, not -1.
                                    Text(
                                        text = max(
                                            0,
                                            round.firstPlayerTrophies.plus(round.result)
                                        ).toString(),
                                        color = Color.White,
                                        fontSize = DimensionUtils.dpToPx(18).sp,
                                        fontFamily = FontFamily(
                                            Font(R.font.genovast)
                                        ),
                                        textAlign = TextAlign.Start,
                                        maxLines = 1
                                    )
                                    Spacer(Modifier.width(DimensionUtils.dpToPx(4).dp))
                                    // Only positive values get a plus sign. A result of 2 gives
                                    // "(+2)", 0 gives "(0)" and -1 gives "(-1)", where the minus
                                    // comes from the number itself.
                                    val resultText =
                                            if (round.result > 0) "(+" + round.result + ")" else "(" + round.result + ")"
                                    Text(
                                        text = resultText,
                                        color = Color.White,
                                        fontSize = DimensionUtils.dpToPx(18).sp,
                                        fontFamily = FontFamily(
                                            Font(
                                                R.font.genovast
                                            )
                                        ),
                                        textAlign = TextAlign.Start,
                                        maxLines = 1
                                    )
                                    // The coin image appears only for positive results. A result
                                    // of 0 or below leaves just the count and the change text.
                                    if (round.result > 0) {
                                        Spacer(Modifier.width(DimensionUtils.dpToPx(4).dp))
                                        // The result picks the coin drawable: 2 shows ic_coins_02,
                                        // and any other positive value, such as 1 or 3, shows
                                        // ic_coins_01.
                                        Image(
                                            painter = painterResource(if (round.result == 2) R.drawable.ic_coins_02 else R.drawable.ic_coins_01),
                                            contentDescription = null,
                                            modifier = Modifier.size(
                                                width = DimensionUtils.dpToPx(30).dp,
                                                height = DimensionUtils.dpToPx(30).dp
                                            ),
                                        )
                                    }
                                }
                                // Same layout as the first player's row. Only the trophy source
                                // field changes, from firstPlayerTrophies to secondPlayerTrophies.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Image(
                                        painter = painterResource(R.drawable.profil_trophee),
                                        contentDescription = null,
                                        modifier = Modifier.size(
                                            width = DimensionUtils.dpToPx(18).dp,
                                            height = DimensionUtils.dpToPx(18).dp
                                        ),
                                    )
                                    Spacer(Modifier.width(DimensionUtils.dpToPx(4).dp))
                                    // This uses the same round.result as the first player's line,
                                    // so both names in a round always show the same change. The
                                    // zero floor applies here too.
                                    Text(
                                        text = max(
                                            0,
                                            round.secondPlayerTrophies.plus(round.result)
                                        ).toString(),
                                        color = Color.White,
                                        fontSize = DimensionUtils.dpToPx(18).sp,
                                        fontFamily = FontFamily(
                                            Font(R.font.genovast)
                                        ),
                                        textAlign = TextAlign.Start,
                                        maxLines = 1
                                    )
                                    // Matches the first row's spacing, so the change text lines up
                                    // in both rows when the counts have the same number of digits.
                                    Spacer(Modifier.width(DimensionUtils.dpToPx(4).dp))
                                    // A string template here gives the same text as the
                                    // concatenation in the first row. For example, a result of 1
                                    // gives "(+1)".
                                    Text(
                                        text = if (round.result > 0) "(+${round.result})" else "(${round.result})",
                                        color = Color.White,
                                        fontSize = DimensionUtils.dpToPx(18).sp,
                                        fontFamily = FontFamily(
                                            Font(R.font.genovast)
                                        ),
                                        textAlign = TextAlign.Start,
                                        maxLines = 1
                                    )
                                    // Uses the same condition and drawable choice as the first
                                    // row, so both players in a round always show the same coin
                                    // image or none.
                                    if (round.result > 0) {
                                        Spacer(Modifier.width(DimensionUtils.dpToPx(4).dp))
                                        Image(
                                            painter = painterResource(if (round.result == 2) R.drawable.ic_coins_02 else R.drawable.ic_coins_01),
                                            contentDescription = null,
                                            modifier = Modifier.size(
                                                width = DimensionUtils.dpToPx(30).dp,
                                                height = DimensionUtils.dpToPx(30).dp
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                        // Sits inside the loop, so it also adds a gap after the last row.
                        Spacer(Modifier.height(DimensionUtils.dpToPx(12).dp))
                    }
                }
            }
            // The button is centred in the outer Box and then moved right and up by a fixed
            // offset. On a tablet that is 450 right and 180 up at 60 square; otherwise 270 right
            // and 110 up at 40 square. It is placed after the panel, so it is drawn on top of it.
            Image(
                painter = painterResource(R.drawable.close_button),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(
                        width = (if (biggerScreen) 60 else 40).dp,
                        height = (if (biggerScreen) 60 else 40).dp
                    )
                    .offset(
                        x = (if (biggerScreen) 450 else 270).dp,
                        y = -(if (biggerScreen) 180 else 110).dp
                    )
                    .clickable(enabled = enabled.value) {
                        // This handler is the same as the backdrop's. Whichever is tapped first
                        // clears the shared flag, so onClosed is called only once per popup.
                        enabled.value = false
                        viewModel.onClosed()
                    },
            )
        }
    }
}
