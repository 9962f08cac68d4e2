/*
 * Draws the leaderboard popup as a framed box centered in the available space. While the rank view
 * model is loading it shows a spinner. Otherwise it shows a title with the user's rank, a lazy
 * list of loaded players, and the user's own row laid over the bottom of the box. On first
 * composition it records a screen view and reloads the data. Each later recomposition checks
 * whether the last loaded player is visible and, if so, asks for the next page. The close button
 * clears the app's overlay.
 */
package ui.rank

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.AppViewModel
import app.core.ScreenTracker
import app.images.ScreenSizeChecker
import app.ui.units.DimensionUtils.dpToPx as scaled
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import ui.player.PlayerItem

@Composable
fun RankView(
    appViewModel: AppViewModel,
    viewModel: RankViewModel = viewModel()
) {
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A remember with no keys computes the tablet check once while this composable stays in the
    // composition, so a later configuration change that keeps the composition does not update it.
    val isLargeScreen = remember {
        ScreenSizeChecker.isTablet(configuration)
    }

    // The constant key makes this effect run once when the view enters the composition, not again
    // on recomposition.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("rank_view", "RankView")
        viewModel.reload()
    }

    // Infinite scrolling
    if (listState.layoutInfo.visibleItemsInfo.isNotEmpty()) {
        // This check runs during composition and re-runs on every recomposition, so the
        // isLoadingMore guard is what stops duplicate page requests while one is in flight. The
        // isNotEmpty check keeps last() from throwing. Example: with 20 players loaded, once
        // visible index 19 equals size minus 1, the next page is requested after the 20th player's
        // id.
        if (!viewModel.isLoadingMore() &&
            viewModel.hasMorePages() &&
            viewModel.players().value.isNotEmpty() &&
            listState.layoutInfo.visibleItemsInfo.last().index == viewModel.players().value.size - 1
        ) {
            viewModel.loadPlayersAfter(viewModel.players().value.last().id)
        }
    }

    BoxWithConstraints {
        // The popup takes 1/1.3 (about 77%) of the width and 1/1.2 (about 83%) of the height, so a
        // 390dp-wide screen gives a 300dp-wide popup.
        val dialogWidth = maxWidth / 1.3f
        val dialogHeight = maxHeight / 1.2f

        // Box children stack in declaration order. The shadowed back layer is shifted 12dp down,
        // the motif covers the box, the title band is raised 10dp, then the content is drawn, and
        // the close row sits on top.
        Box(
            modifier = Modifier
                .size(width = dialogWidth, height = dialogHeight)
                .align(Alignment.Center)
        ) {
            // Background and UI elements
            Image(
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .offset(y = 12.dp),
                contentScale = ContentScale.FillBounds
            )
            Image(
                painter = painterResource(R.drawable.popup_motif),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            Image(
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_back)),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .offset(y = (-10).dp),
                contentScale = ContentScale.FillBounds
            )

            // While loading, the spinner replaces all content, including the user's own row.
            if (viewModel.isLoading().value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(scaled(35).dp, scaled(35).dp)
                        .align(Alignment.Center),
                    color = Color.White
                )
            } else {
                // The horizontal padding is 13dp on tablets and 8dp otherwise. The own-player
                // column repeats these values so its row lines up with the list rows.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(
                            start = (if (isLargeScreen) 13 else 8).dp,
                            end = (if (isLargeScreen) 13 else 8).dp
                        ),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The title is shown only when a rank is available, formatted by the view
                    // model's formatter into the leaderboard string.
                    viewModel.rank().value?.let { rank ->
                        Text(
                            stringResource(R.string.LEADERBOARD_TITLE, viewModel.formatter.format(rank)),
                            modifier = Modifier.offset(y = (if (isLargeScreen) 0 else -3).dp),
                            color = Color.White,
                            fontFamily = FontFamily(Font(R.font.genovast)),
                            fontSize = scaled(25).sp
                        )
                    }

                    // The list below is composed only when the app's own player is known, because
                    // each row compares ids against it to flag the user's entry.
                    Spacer(modifier = Modifier.height(scaled(8).dp))
                    // Display the list of players in the leaderboard
                    appViewModel.player.value?.let { playerOwn ->
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = scaled(50).dp),
                            state = listState
                        ) {
                            // The displayed rank is the item's position plus one, so the first
                            // loaded player shows 1. The list's bottom padding keeps its last rows
                            // clear of the overlaid own-player row.
                            itemsIndexed(viewModel.players().value) { index, player ->
                                PlayerItem(
                                    appViewModel,
                                    player,
                                    index + 1,
                                    player.id == playerOwn.id
                                )
                            }
                        }
                    }
                }

                // Player Own Info
                appViewModel.player.value?.let { playerOwn ->
                    viewModel.playerRank().value?.let { rank ->
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(
                                    start = (if (isLargeScreen) 13 else 8).dp,
                                    end = (if (isLargeScreen) 13 else 8).dp
                                ),
                            verticalArrangement = Arrangement.Bottom,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The own row uses playerRank from the view model, not a list index.
                            // It appears only when both the player and that rank are non-null, and
                            // Arrangement.Bottom places it at the bottom of the box.
                            PlayerItem(appViewModel, playerOwn, rank, true)
                        }
                    }
                }
            }

            /** Close Popup **/
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.End
            ) {
                // The close button is offset 40dp left on tablets, and 20dp left and 12dp up on
                // phones. A tap clears the app's overlay.
                Image(
                    painter = painterResource(R.drawable.close_button),
                    contentDescription = null,
                    modifier = Modifier
                        .offset(
                            x = (if (isLargeScreen) -(40).dp else -(20).dp),
                            y = (if (isLargeScreen) (0).dp else (-12).dp)
                        )
                        .clickable { appViewModel.clearOverlay() }
                )
            }
        }
    }
}
