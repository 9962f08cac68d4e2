/*
 * Shows a dimmed full-screen popup that replays the four cards of the last finished round, drawn
 * as faded game boards around a center point. Tapping the backdrop or the close button disables
 * both close targets through a local flag, logs "did_close_rewind_view" and sets the view model's
 * showRewindView to false. A screen-view event is sent once when the view enters composition. The
 * popup's size and top spacing depend on a tablet check made from the configuration at first
 * composition.
 */
package app.rewind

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.ixdaza.multiplayer.ScoredCard
import gameboard.GameViewModelImpl as GameViewModel
import app.images.ScreenSizeChecker
import app.ui.units.DimensionUtils.dpToPx as scaledSize
import game.Game
import app.core.AnalyticsLogger
import app.core.ScreenTracker
import app.ui.AppViewModel
import card.BoardState
import board.GameBoardView

@Composable
fun RewindView(viewModel: GameViewModel) {
    // Guards the two close targets. Once a close click sets it to false, both clickables are
    // disabled, so later taps in the same composition neither log again nor write the flag again.
    val showState = remember { mutableStateOf(true) }
    val ctx = LocalContext.current
    val config = LocalConfiguration.current

    // Remembered without keys, so it is computed once from the configuration seen at first
    // composition. It is not re-evaluated on later recompositions with a changed configuration.
    val isTablet = remember {
        ScreenSizeChecker.isTablet(config)
    }

    // The constant key makes this run once when the view enters composition, not on each
    // recomposition.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("rewind_view", "RewindView")
    }

    // The backdrop is 40% black and fills the screen. Its click handler repeats the close button's
    // three steps in the same order.
    Surface(
        color = Color.Black.copy(alpha = .4f),
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = showState.value, onClick = {
                showState.value = false
                AnalyticsLogger.getInstance().logEvent("did_close_rewind_view")
                viewModel.showRewindView.value = false
            }),
    ) {
        Box {
            // The popup is 470 dp square on tablets and 270 dp otherwise. The clip comes before
            // paint so the stretched popup_back drawable gets the rounded corners.
            Box(
                modifier = Modifier
                    .width(if (isTablet) 470.dp else 270.dp)
                    .height(if (isTablet) 470.dp else 270.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp))
                    .paint(
                        painter = rememberDrawablePainter(ContextCompat.getDrawable(ctx, R.drawable.popup_back)),
                        contentScale = ContentScale.FillBounds
                    )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Sits at the top-right corner because of the Row's End arrangement. It is
                    // then pushed inward, left and down, by scaledSize(6) on each axis.
                    Image(
                        painter = painterResource(id = R.drawable.close_button),
                        contentDescription = null,
                        modifier = Modifier
                            .size(scaledSize(40).dp, scaledSize(40).dp)
                            .offset(x = -scaledSize(6).dp, y = scaledSize(6).dp)
                            .clickable(enabled = showState.value, onClick = {
                                showState.value = false
                                AnalyticsLogger.getInstance().logEvent("did_close_rewind_view")
                                viewModel.showRewindView.value = false
                            })
                    )
                }
                // Declared after the Row inside the same Box, so it fills the whole popup and is
                // laid over the close button's row.
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Unlike the other sizes here, this gap is plain dp and is not passed through
                    // scaledSize: 20 on tablets, 8 otherwise.
                    Spacer(Modifier.height(if (isTablet) 20.dp else 8.dp))
                    Text(
                        stringResource(id = R.string.REWIND_TITLE),
                        fontSize = scaledSize(20).sp, fontFamily = FontFamily(Font(R.font.genovast)), color = Color.White,
                    )

                    Spacer(Modifier.height(scaledSize(2).dp))

                    // Fills the space left under the title, so the card offsets below are measured
                    // from the center of this area, not from the popup's center.
                    Box(Modifier.fillMaxSize()) {
                        // The cast throws if the current deal is not a MultiplayerIxdazaGame, and
                        // it is read again on every recomposition rather than remembered, so the
                        // cards follow whatever deal is current.
                        val deal = Game.getInstance().currentDeal as MultiplayerIxdazaGame
                        // With an empty history only the title is shown. Otherwise the last entry
                        // must hold at least four cards, because indices 0 to 3 are read directly
                        // and any extra cards are not shown.
                        if (deal.roundHistory.size > 0) {
                            // The four cards of the last round, laid out around the center
                            val lastTrick = deal.roundHistory.last()
                            val card0: ScoredCard = lastTrick[0]
                            val card1: ScoredCard = lastTrick[1]
                            val card2: ScoredCard = lastTrick[2]
                            val card3: ScoredCard = lastTrick[3]
                            // The four states differ only in pickedCard: each uses 0, a default
                            // Player and the Waiting phase. They are rebuilt on every
                            // recomposition because nothing remembers them.
                            val state0 = BoardState(0, BoardState.Player(), turnPhase = BoardState.TurnPhase.Waiting, pickedCard = card0)
                            val state1 = BoardState(0, BoardState.Player(), turnPhase = BoardState.TurnPhase.Waiting, pickedCard = card1)
                            val state2 = BoardState(0, BoardState.Player(), turnPhase = BoardState.TurnPhase.Waiting, pickedCard = card2)
                            val state3 = BoardState(0, BoardState.Player(), turnPhase = BoardState.TurnPhase.Waiting, pickedCard = card3)
                            // The first card sits below center, moved down by scaledSize(75). The
                            // other three go left, above and right, so the cards appear clockwise
                            // starting at the bottom. All four use alpha 0.7.
                            GameBoardView(
                                AppViewModel.instance,
                                state = state0,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .offset(y = scaledSize(75).dp)
                                    .alpha(0.7f))
                            // The second card is moved left by scaledSize(100), further than the
                            // vertical offsets, so the side cards sit wider apart than the top and
                            // bottom ones.
                            GameBoardView(
                                AppViewModel.instance,
                                state = state1,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .offset(x = -scaledSize(100).dp)
                                    .alpha(0.7f))
                            // The third card mirrors the first one, moved up by scaledSize(75).
                            GameBoardView(
                                AppViewModel.instance,
                                state = state2,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .offset(y = -scaledSize(75).dp)
                                    .alpha(0.7f))
                            // The fourth card mirrors the second one, moved right by
                            // scaledSize(100).
                            GameBoardView(
                                AppViewModel.instance,
                                state = state3,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .offset(x = scaledSize(100).dp)
                                    .alpha(0.7f))
                        }
                    }
                }
            }
        }
    }
}
