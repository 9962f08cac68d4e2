/*
 * Composable screen for a tournament the player has already joined, drawn only once the view model
 * holds a tournament. A left panel shows the reward, the time left, games played against the
 * maximum and the player count, and a right panel shows a paged ranking list. A play button and a
 * description sit along the bottom. The first ranking page is requested once on entry, and each
 * later page is requested during composition when the last loaded row scrolls into view. A tap on
 * play checks the game allowance and the ad manager, stores the tournament id on the game
 * singleton, then moves to the Waiting screen.
 */
package app.tournament

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import app.ui.units.DimensionUtils
import app.images.ScreenSizeChecker
import app.ui.AppViewModel
import app.core.SoundPlayer
import app.core.InterstitialAdManager
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

/**
 * appViewModel supplies the current player, the purchase flag and navigation; viewModel supplies
 * the tournament, the ranking list, the paging flags and the countdown text.
 */
@Composable
fun RegisteredTournamentView(appViewModel: AppViewModel, viewModel: TournamentViewModel) {
    // Once a game is launched this becomes false and disables the play button, so further taps
    // before the screen changes start nothing. It is remembered, so it only resets when this
    // composable is created again.
    var visible by remember { mutableStateOf(true) }
    // The LazyColumn and the paging check below share this state; the check reads its layoutInfo
    // to see which rows are on screen.
    val listState = rememberLazyListState()
    val context = LocalContext.current
    
    // Check if we're on tablet
    val configuration = LocalConfiguration.current
    // remember has no key, so the tablet check runs once while this composable stays in
    // composition and is not recomputed on later recompositions.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }
    
    // Reading the state value here makes the screen recompose whenever a page of players arrives.
    val players = viewModel.rankPlayers.value

    // The paging check runs on every recomposition, and reading layoutInfo makes scrolling trigger
    // recomposition. It does nothing while a load is pending, when no more players are expected,
    // or before the list has laid out any rows.
    if (listState.layoutInfo.visibleItemsInfo.isNotEmpty() && !viewModel.rankLoading && viewModel.hasMorePlayers) {
        // visibleItemsInfo is ordered by position, so the last entry is the lowest row on screen.
        val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.last().index
        // For example, with 20 players loaded, a last visible index of 19 equals 20 - 1 and asks
        // for the next page.
        if (players.isNotEmpty() && lastVisibleItem == players.size - 1) {
            // The id of the last loaded player is the cursor for the next page; null (below) asks
            // for the first one.
            viewModel.loadTournamentRank(players.last().id)
        }
    }

    // The constant key means this runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(true) {
        viewModel.loadTournamentRank(null) // fetch first page
    }

    // The constraints give the screen's full size, which sets the ranking panel's size below.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        val width = maxWidth
        val height = maxHeight
        val tournament = viewModel.tournament.value

        // With no tournament yet, nothing is drawn, although the first page request and the paging
        // check above still run.
        if (tournament != null) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left panel takes its size from its text; the background uses
                // matchParentSize, so it stretches to fit the column without changing its size.
                Box {
                    Image(
                        painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.FillBounds
                    )

                    Column(
                        modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 20.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        //coin count
                        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            // Each info row has the same layout: a 30-unit icon, a 12 gap, a label
                            // at size 18, an 8 gap and a value at size 16.
                            Image(painter = painterResource(id = R.drawable.coin_3), contentDescription = null, modifier = Modifier.size(width = DimensionUtils.dpToPx(30).dp, height = DimensionUtils.dpToPx(30).dp))
                            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(12).dp))
                            Text(
                                text = stringResource(R.string.TOURNAMENT_PRICE_CURRENT),
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(18).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(8).dp))
                            Text(
                                text = "${tournament.reward}",
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(16).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                        }
                        Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(6).dp))
                        //time remaining
                        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            Image(painter = painterResource(id = R.drawable.option_icon_speed), contentDescription = null, modifier = Modifier.size(width = DimensionUtils.dpToPx(30).dp, height = DimensionUtils.dpToPx(30).dp))
                            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(12).dp))
                            Text(
                                text = stringResource(R.string.TOURNAMENT_TIME_REMAINING),
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(18).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(8).dp))
                            // The countdown text is shown exactly as the view model provides it.
                            Text(
                                text = viewModel.timeLeftText,
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(16).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                        }
                        Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(6).dp))
                        //nb game played
                        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            Image(painter = painterResource(id = R.drawable.option_icon_autoplay), contentDescription = null, modifier = Modifier.size(width = DimensionUtils.dpToPx(30).dp, height = DimensionUtils.dpToPx(30).dp))
                            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(12).dp))
                            Text(
                                text = stringResource(R.string.TOURNAMENT_NB_GAME_PLAYED),
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(18).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(8).dp))
                            Text(
                                text = "${tournament.gameCount} / ${tournament.maxGameCount}",
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(16).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                        }
                        Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(6).dp))
                        //nb players
                        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            Image(painter = painterResource(id = R.drawable.option_icon_emoji), contentDescription = null, modifier = Modifier.size(width = DimensionUtils.dpToPx(30).dp, height = DimensionUtils.dpToPx(30).dp))
                            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(12).dp))
                            Text(
                                text = stringResource(R.string.TOURNAMENT_NB_PLAYERS),
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(18).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(8).dp))
                            Text(
                                text = tournament.playerCount.toString(),
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(16).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                        }
                    }
                }


                // The ranking panel's size is crossed over: its width comes from the height and
                // its height from the width. For example, with maxWidth 640 and maxHeight 360 the
                // panel is 180 wide and 352 tall.
                Box(
                    modifier = Modifier.size(
                        width = (height.value * 0.5).dp,
                        height = (width.value * 0.55).dp
                    )
                ) {
                    Image(
                        painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.FillBounds
                    )

                    // The list is drawn only when the current player is known. Otherwise the panel
                    // shows just its background, and with no rows on screen the paging check
                    // requests no further pages.
                    appViewModel.player.value?.let { currentPlayer ->
                        LazyColumn(
                            modifier = Modifier.fillMaxSize().padding(
                                start = (if (isTablet) 13 else 8).dp,
                                top = (if (isTablet) 17 else 12).dp,
                                end = (if (isTablet) 13 else 8).dp,
                                bottom = (if (isTablet) 17 else 12).dp
                            ),
                            state = listState
                        ) {
                            // index + 1 gives the one-based rank shown in each cell, and the id
                            // comparison marks the row belonging to the current player.
                            itemsIndexed(viewModel.rankPlayers.value) { index, score ->
                                PlayerTournamentCell(
                                    appViewModel,
                                    score,
                                    tournament,
                                    index + 1,
                                    score.id == currentPlayer.id
                                )
                            }
                        }
                    }

                }
            }
            // This column fills the same box as the panels row and is drawn above it, pinning the
            // play button, the description and a 20-unit bottom gap to the bottom edge.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // paint comes before padding, so the button image covers the padded area too. With
                // sizeToIntrinsics false and FillBounds, the image stretches to the row instead of
                // setting its size.
                Row(
                    modifier = Modifier
                        .paint(
                            rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)),
                            sizeToIntrinsics = false,
                            contentScale = ContentScale.FillBounds
                        )
                        .clickable(enabled = visible) {
                            // The button sound plays on every enabled tap, even when the tap then
                            // starts nothing.
                            SoundPlayer.getInstance().playButton()
                            viewModel.tournament.value?.let {
                                // Once gameCount reaches maxGameCount, a tap does nothing beyond
                                // the sound. A tournament that has become null is also ignored.
                                if (it.gameCount < it.maxGameCount) {
                                    // When interstitials are disabled, the tap only raises the
                                    // purchase flag; it neither navigates nor hides the button.
                                    if (InterstitialAdManager.getInstance().isInterstitialDisabled()) {
                                        appViewModel.purchaseInProgress.value = true
                                    } else {
                                        // Check if interstitial ad should be shown (not in cooldown and ad is ready)
                                        val shouldShowInterstitial = !InterstitialAdManager.getInstance().isCooldownActive() && 
                                            InterstitialAdManager.getInstance().isInterstitialReady()
                                        
                                        // Both branches store the tournament id on the game
                                        // singleton before navigating, so the waiting screen and
                                        // the game see which tournament is being played.
                                        if (shouldShowInterstitial) {
                                            // Set tournament context and show ad
                                            game.Game.getInstance().setTournamentId(viewModel.tournament.value?.id)
                                            // Here navigation waits for the ad's completion
                                            // callback, but the button is disabled at once so no
                                            // second launch can start while the ad is showing.
                                            InterstitialAdManager.getInstance().showInterstitial { appViewModel.navigateTo(AppViewModel.AppScreen.Waiting) }
                                            // Hide button after ad is shown
                                            visible = false
                                        } else {
                                            // Launch tournament directly (no ad shown due to cooldown or not ready)
                                            game.Game.getInstance().setTournamentId(viewModel.tournament.value?.id)
                                            // Without a ready ad, or while the cooldown is active,
                                            // navigation happens straight away in the same tap.
                                            appViewModel.navigateTo(AppViewModel.AppScreen.Waiting)
                                            // Hide button immediately for direct launch
                                            visible = false
                                        }
                                    }
                                }
                            }
                        }
                        .padding(
                            top = DimensionUtils.dpToPx(10).dp,
                            bottom = DimensionUtils.dpToPx(10).dp,
                            start = DimensionUtils.dpToPx(32).dp,
                            end = DimensionUtils.dpToPx(32).dp
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The button label uses the same font as the info rows, at size 20.
                    Text(text = stringResource(R.string.TOURNAMENT_PLAY), color = Color.White, fontSize = DimensionUtils.dpToPx(20).sp, fontFamily = FontFamily(Font(R.font.genovast)))
                }
                // The description sits under the button in light gray so it reads as secondary to
                // the white labels above.
                Text(text = stringResource(R.string.TOURNAMENT_DESC), color = Color.LightGray, fontSize = DimensionUtils.dpToPx(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
                // Keeps the button and the description clear of the bottom edge of the screen.
                Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(20).dp))
            }
        }
    }
}
