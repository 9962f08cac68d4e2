/*
 * Shows a modal score popup over a dimmed full-screen surface, built from the rounds list held by
 * GameScoreViewModel and from the global Game.instance settings and rules. On entering composition
 * it reports the screen and calls viewModel.onShown. On leaving, the returned ScoreViewDisposable
 * calls onDisposed. The header depends on the multiplayer flag, and then each round becomes a row
 * with two names, a gauge measured against targetPoints and the points earned. A tap on the
 * backdrop or on the close image calls viewModel.onClosed, and a local flag limits that to one
 * call.
 */
package ui.score

import app.core.ScreenTracker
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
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
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.ui.gauge.GaugeView as ScoreProgressBar
import app.ui.units.DimensionUtils.dpToPx as scaledSize
import game.Game
import app.ixdaza.multiplayer.IxdazaRules as GameRule
import app.images.PlayerColors
import app.images.ScreenSizeChecker

@Composable
fun GameScoreView(viewModel: GameScoreViewModel = viewModel()) {
    // This flag only gates the two click handlers. After the first tap it turns false and disables
    // both, so onClosed runs at most once while this composable stays in composition.
    var showScoreBoard by remember { mutableStateOf(true) }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // This is remembered without a key, so the value from the first composition keeps deciding the
    // close button's size and offset even if the configuration later changes.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }


    // The constant key makes the effect run once when the view enters composition and dispose once
    // when it leaves. Returning ScoreViewDisposable ties the onDisposed call to that leave.
    DisposableEffect(key1 = true) {
        ScreenTracker.trackScreen("score_view", "GameScoreView")
        viewModel.onShown()
        ScoreViewDisposable(viewModel)
    }

    // The dimmed backdrop covers the whole screen. Nothing inside the popup consumes taps, so a
    // tap inside the popup also reaches this handler and closes the board.
    Surface(modifier = Modifier
        .fillMaxSize()
        .clickable(showScoreBoard) {
            showScoreBoard = false
            viewModel.onClosed()
        },
        color = Color.Black.copy(alpha = 0.4f)
    ) {
        Box {
            Box(modifier = Modifier
                .width(scaledSize(482).dp)
                .height(scaledSize(230).dp)
                .align(Alignment.Center)
            ) {
                // Box stacks its children in order, so this cropped background image is drawn
                // first and the Column below is laid over it.
                Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                    contentScale = ContentScale.Crop,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize())
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // In multiplayer the header adds a result line taken from the first round
                    // only. Otherwise the title is formatted with the rules' target points.
                    if (Game.instance.settings.isMultiplayer) {
                        Text(
                            text = stringResource(id = R.string.MULTI_GAME_RESULT),
                            fontSize = scaledSize(20).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)),
                            color = Color.White
                        )
                        Spacer(modifier = Modifier.height(scaledSize(2).dp))
                        // This check guards the [0] reads below, which would throw on an empty
                        // list. With no rounds, only the header and the spacers appear.
                        if (viewModel.rounds.value.isNotEmpty()) {
                            // A result of 2 shows GAME_RESULT with the two names joined by " / ",
                            // a result of 1 shows the draw string, and any other value shows no
                            // line at all.
                            if (viewModel.rounds.value[0].result == 2) {
                                Text(
                                    text = stringResource(
                                        id = R.string.GAME_RESULT,
                                        "${viewModel.rounds.value[0].firstPlayerName} / ${viewModel.rounds.value[0].secondPlayerName}"
                                    ),
                                    fontSize = scaledSize(14).sp,
                                    fontFamily = FontFamily(Font(R.font.genovast)),
                                    color = Color.White
                                )
                            } else if (viewModel.rounds.value[0].result == 1) {
                                Text(
                                    text = stringResource(id = R.string.GAME_RESULT_DRAW),
                                    fontSize = scaledSize(14).sp,
                                    fontFamily = FontFamily(Font(R.font.genovast)),
                                    color = Color.White
                                )
                            }

                        }
                    } else {
                        // The cast requires Game.instance.rules to be a GameRule. Any other type
                        // throws ClassCastException during composition, and the same holds for the
                        // identical cast made for each gauge.
                        Text(text = stringResource(
                            id = R.string.TEAM_SCORE_TITLE,
                            (Game.instance.rules as GameRule).targetPoints
                        ),
                            fontSize = scaledSize(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)),
                            color = Color.White)
                    }

                    Spacer(modifier = Modifier.height(scaledSize(40).dp))

                    // Each round gets one row, in list order, and each row is followed by a
                    // 12-unit spacer, so the last row also gets trailing space.
                    viewModel.rounds.value.forEach { round ->
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // The names share a fixed-width column, are end-aligned toward the
                            // gauge and cut to one line, and each is tinted by its player's color
                            // value.
                            Column(Modifier.width(scaledSize(120).dp)) {
                                Text(
                                    text = round.firstPlayerName,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = PlayerColors.toColor(round.firstPlayerColor),
                                    fontSize = scaledSize(18).sp,
                                    fontFamily = FontFamily(Font(R.font.genovast)),
                                    textAlign = TextAlign.End,
                                    maxLines = 1
                                )
                                Text(
                                    text = round.secondPlayerName,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = PlayerColors.toColor(round.secondPlayerColor),
                                    fontSize = scaledSize(18).sp,
                                    fontFamily = FontFamily(Font(R.font.genovast)),
                                    textAlign = TextAlign.End,
                                    maxLines = 1
                                )
                            }
                            Spacer(modifier = Modifier.width(scaledSize(8).dp))

                            // Each gauge receives the round's score, the same targetPoints used in
                            // the title, and the round's team color.
                            ScoreProgressBar(
                                round.score,
                                (Game.instance.rules as GameRule).targetPoints,
                                round.team.color,
                                modifier = Modifier.size(scaledSize(270).dp, scaledSize(30).dp)
                            )

                            // The points label keeps its 90-unit width even when hidden, so the
                            // gauges in every row line up. For earnedPoints 0 it still lays out
                            // "+0", but at alpha 0.
                            Spacer(modifier = Modifier.width(scaledSize(8).dp))

                            // The gained points stay invisible when nothing was earned
                            Text(
                                text = "+${round.earnedPoints}",
                                modifier = Modifier
                                    .width(scaledSize(90).dp)
                                    .alpha(if (round.earnedPoints > 0) 1f else 0f),
                                color = Color.White,
                                fontSize = scaledSize(20).sp,
                                fontFamily = FontFamily(Font(R.font.genovast)),
                                textAlign = TextAlign.Start
                            )
                        }
                        Spacer(modifier = Modifier.height(scaledSize(12).dp))

                    }
                }
            }

            // Close button, shifted from the center toward the top-right
            Image(
                painter = painterResource(id = R.drawable.close_button),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(if (isTablet) 60.dp else 40.dp, (if (isTablet) 60 else 40).dp)
                    .offset((if (isTablet) 390 else 230).dp, -(if (isTablet) 180 else 110).dp)
                    .clickable(showScoreBoard) {
                        // This is the same close path as the backdrop. Both handlers share
                        // showScoreBoard, so whichever is tapped first disables the other.
                        showScoreBoard = false
                        viewModel.onClosed()
                   }
            )
        }
    }
}
