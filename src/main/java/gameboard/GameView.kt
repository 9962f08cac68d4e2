/*
 * Composes the in-game screen from the state held by GameViewModelImpl and the current deal in
 * Game.shared. Player seats and team names are laid out around the table, and flags on the view
 * model (showBid, showScore, showEvent, rewindRequested, showExit and others) decide which
 * overlays appear. Taps write back into that same state: the rewind icon sets rewindRequested, and
 * the exit dialog clears the stored match and ends the game through Game.shared. Leaving the
 * screen clears Game.shared.currentDeal and calls resumeDidEnd.
 */
package gameboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velteno.ixdaza.R
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import game.state.StatsProvider
import eb.EventView
import ec.TableView
import app.rewind.RewindConfirmView
import fc.BottomStatsView
import app.rewind.RewindView
import hc.GameBoardOverlay
import ic.RewindPendingView
import ui.score.GameScoreView
import app.bid.TakeView as BidView
import ixdaza.ui.teamScore.TeamScoreView
import app.ui.units.DimensionUtils
import app.images.ScreenSizeChecker
import app.core.InterstitialAdManager
import app.core.ScreenTracker
import sb.SessionStore
import game.Game
import engine.GameMode
import app.ui.AppViewModel
import gameboard.GameViewModelImpl as GameViewModel
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.android.gms.ads.AdSize
import ui.ads.BannerView
import ui.announce.AnnounceView

/**
 * Full game screen: a cropped table image, team scores, four player seats, then overlays stacked
 * in declaration order so later ones (exit dialog, table view, rewind confirmation) draw above
 * earlier ones. Requires Game.shared.deal to be set and to be a MultiplayerIxdazaGame; otherwise
 * the non-null assertions and the cast throw during composition.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun GameView(
    appViewModel: AppViewModel,
    gameViewModel: GameViewModel = viewModel(),
    gameBoardViewModel: GameBoardViewModel = viewModel()
) {
    // Board overlay side length in scaled units; it is converted by DimensionUtils before becoming
    // dp, so the on-screen size follows the device scaling rather than a fixed 35 dp.
    val sizeValue = 35
    val tableSize = DimensionUtils.dp(sizeValue).dp
    val configuration = LocalConfiguration.current
    // remember has no key, so the tablet check runs once on first composition and is not repeated
    // while GameView stays composed, even if the configuration changes.
    val isCompact = remember {
        ScreenSizeChecker.isTablet(configuration)
    }
    // A constant key makes the tracking call run once each time GameView enters composition, not
    // on every recomposition.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("game_view", "GameView")
    }
    // The dispose block runs when GameView leaves composition. It clears the current deal before
    // notifying the view model.
    DisposableEffect(true) {
        onDispose {
            Game.shared.currentDeal = null
            gameViewModel.resumeDidEnd()
        }
    }
    // maxWidth and maxHeight from this scope drive the team-score shift and every player seat
    // offset below.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.table),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // TEAMS SCORE
        Row(modifier = Modifier
            .size(DimensionUtils.dp(300).dp, DimensionUtils.dp(76).dp)
            .align(Alignment.TopCenter)
            .offset(x = -(maxWidth / 8), y = DimensionUtils.dp(15).dp)
        ) {
            // The enclosing Row is centered at the top and then shifted left by an eighth of the
            // width; with maxWidth 800 dp it moves 100 dp left.
            TeamScoreView(gameViewModel, Modifier.size(DimensionUtils.dp(170).dp, DimensionUtils.dp(76).dp))
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Both team labels share teamNameBackground at 60% alpha and are held to one line.
                Text(
                    text = gameViewModel.teamOneName.value,
                    modifier = Modifier
                        .padding(DimensionUtils.dp(2).dp)
                        .background(gameViewModel.teamNameBackground.value.copy(alpha = 0.6f)),
                    color = Color.White,
                    fontSize = DimensionUtils.dp(12).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Spacer(Modifier.height(DimensionUtils.dp(5).dp))
                Text(
                    text = gameViewModel.teamTwoName.value,
                    modifier = Modifier
                        .padding(DimensionUtils.dp(2).dp)
                        .background(gameViewModel.teamNameBackground.value.copy(alpha = 0.6f)),
                    color = Color.White,
                    fontSize = DimensionUtils.dp(12).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Spacer(Modifier.height(DimensionUtils.dp(4).dp))
            }
        }
        // GAMEBOARD
        // Players are placed by offsets from the center of the table.
        if (Game.shared.deal!!.players.size >= 4) {
            // Only the first four players get seats and any further ones are ignored. Each cast
            // throws if that player is not a GamePlayer.
            val gamePlayerOne = Game.shared.deal!!.players[0] as GamePlayer
            val gamePlayerTwo = Game.shared.deal!!.players[1] as GamePlayer
            val gamePlayerThree = Game.shared.deal!!.players[2] as GamePlayer
            val gamePlayerFour = Game.shared.deal!!.players[3] as GamePlayer
            // Bottom-left seat. For example, with a 800×400 dp box, a 100×80 seat and spacing 10:
            // x = -400 + 50 + 10 = -340 and y = 200 - 40 - 5 = 155. That puts the seat's left edge
            // 10 dp from the box's left edge and its bottom edge 5 dp from the bottom.
            GamePlayerView(
                appViewModel, gameViewModel, gamePlayerOne,
                Modifier
                    .align(Alignment.Center)
                    .size(GameViewModel.playerSize.width.dp, GameViewModel.playerSize.height.dp)
                    .offset(x = (-maxWidth.value / 2 + GameViewModel.playerSize.width / 2 + GameViewModel.playerSpacing).dp)
                    .offset(y = (maxHeight.value / 2 - GameViewModel.playerSize.height / 2 - GameViewModel.playerSpacing / 2).dp)
            )
            // Same left column as seat one. The y offset is -(0.65 × height - height / 2); at
            // height 400 that is -60, so the seat sits just above center.
            GamePlayerView(
                appViewModel, gameViewModel, gamePlayerTwo,
                Modifier
                    .align(Alignment.Center)
                    .size(GameViewModel.playerSize.width.dp, GameViewModel.playerSize.height.dp)
                    .offset(x = (-maxWidth.value / 2 + GameViewModel.playerSize.width / 2 + GameViewModel.playerSpacing).dp)
                    .offset(y = -(0.65 * maxHeight.value - maxHeight.value / 2).dp)
            )
            // Upper seat placed by fractions of the box: at 800×400, x = 560 - 400 = 160 and y =
            // -(312 - 200) = -112.
            GamePlayerView(
                appViewModel, gameViewModel, gamePlayerThree,
                Modifier
                    .align(Alignment.Center)
                    .size(GameViewModel.playerSize.width.dp, GameViewModel.playerSize.height.dp)
                    .offset(x = (maxWidth.value * 0.7 - maxWidth.value / 2).dp)
                    .offset(y = -(maxHeight.value * 0.78 - maxHeight.value / 2).dp)
            )
            // Right seat with no y offset, so it is vertically centered. At width 800, a 100-wide
            // seat and spacing 10, x = 400 - 50 - 15 = 335, leaving its right edge 15 dp from the
            // box edge.
            GamePlayerView(
                appViewModel, gameViewModel, gamePlayerFour,
                Modifier
                    .align(Alignment.Center)
                    .size(GameViewModel.playerSize.width.dp, GameViewModel.playerSize.height.dp)
                    .offset(x = (maxWidth.value / 2 - GameViewModel.playerSize.width / 2 - GameViewModel.playerSpacing * 1.5).dp)
            )
        }
        // A new StatsProvider is constructed each time this scope recomposes.
        BottomStatsView(appViewModel, gameBoardViewModel, StatsProvider())
        // OVERLAYS
        // rewind prompt
        if (gameViewModel.showRewind.value) {
            // showRewind takes precedence, so the pending view only appears when showRewind is
            // false and rewindPending is non-null.
            RewindView(gameViewModel)
        } else if (gameViewModel.rewindPending.value != null) {
            RewindPendingView(appViewModel, gameViewModel, -DimensionUtils.dp(5).toInt())
        }
        // game board overlay
        if (Game.shared.mode.isLocal) {
            // Drawn only in local modes, as a tableSize square anchored bottom-end and moved 50
            // left and 90 up in scaled units.
            GameBoardOverlay(
                gameViewModel,
                Modifier
                    .size(tableSize, tableSize)
                    .align(Alignment.BottomEnd)
                    .offset(-DimensionUtils.dp(50).dp, -DimensionUtils.dp(90).dp)
            )
        }
        // rewind icon
        AnimatedVisibility(
            visible = gameViewModel.showRewindIcon.value,
            modifier = Modifier
                .size((if (isCompact) 95 else 47).dp, (if (isCompact) 95 else 47).dp)
                .align(Alignment.TopEnd)
                .offset(if (isCompact) -120.dp else (-70).dp, (if (isCompact) 45 else 23).dp),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // On tablets the icon is 95 dp and inset (-120, 45); otherwise it is 47 dp and inset
            // (-70, 23).
            Image(
                painter = painterResource(R.drawable.rewind2),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        // Tapping only raises rewindRequested. RewindConfirmView, composed later
                        // in this box, reacts to it.
                        gameViewModel.rewindRequested.value = true
                    }
            )
        }
        // bid view
        val mpGame = Game.shared.deal as MultiplayerIxdazaGame
        // Decides whether BidView receives a nonzero ixdaza level.
        var ixdazaOption = false
        // The ixdaza option is offered when an opponent holds the bid and nothing has been
        // doubled yet (multiplier 0), or when player 0 holds it and it has been doubled once
        // (multiplier 1). A negative bidderIndex means no bid, so no option. && binds tighter than
        // ||, which groups the two cases as written.
        if (mpGame.bidderIndex >= 0 && mpGame.bidderIndex % 2 != 0 && mpGame.multiplier == 0 ||
            mpGame.bidderIndex == 0 && mpGame.multiplier == 1) {
            ixdazaOption = true
        }
        AnimatedVisibility(visible = gameViewModel.showBid.value, enter = fadeIn(), exit = fadeOut()) {
            // With bidderIndex 1 and multiplier 0 the third argument is 1. With bidderIndex 0 and
            // multiplier 1 it is 2. With bidderIndex 2 or -1 it is 0.
            BidView(
                gameViewModel,
                mpGame.roundBonus,
                (if (ixdazaOption) mpGame.multiplier + 1 else 0),
                gameViewModel.bidEnabled.value
            )
        }
        // scoring view
        AnimatedVisibility(visible = gameViewModel.showScore.value, enter = fadeIn(), exit = fadeOut()) {
            GameScoreView()
        }
        // event view
        AnimatedVisibility(visible = gameViewModel.showEvent.value != null, enter = fadeIn(), exit = fadeOut()) {
            // The event is read again inside the content because AnimatedVisibility keeps the
            // content composed during fade-out, when showEvent is already null. The check then
            // draws nothing rather than passing null.
            val event = gameViewModel.showEvent.value
            if (event != null) {
                EventView(event)
            }
        }
        // banner view
        AnimatedVisibility(visible = gameViewModel.showBanner.value, enter = fadeIn(), exit = fadeOut()) {
            // Uses the standard 320×50 banner size while showBanner is true.
            BannerView(appViewModel, AdSize.BANNER, "YOUR_AD_BANNER_ID")
        }
        // announce view: seat 0 is offered its hand's announce; each announce gets a fresh prompt
        gameViewModel.announcement.value?.let { key(it) { AnnounceView(it) } }
        AnimatedVisibility(visible = gameViewModel.showWaiting.value, enter = fadeIn(), exit = fadeOut()) {
            WaitingView()
        }
        // rewind confirmation
        AnimatedVisibility(visible = gameViewModel.rewindRequested.value, enter = fadeIn(), exit = fadeOut()) {
            // Declared after the player, bid and event layers, so the confirmation draws above
            // them.
            RewindConfirmView(gameViewModel)
        }
        // table view
        AnimatedVisibility(visible = gameViewModel.showTable.value, enter = fadeIn(), exit = fadeOut()) {
            // The table view is last among the animated overlays, so only the exit dialog can
            // cover it.
            TableView(appViewModel, gameViewModel)
        }
        // exit alert
        if (gameViewModel.showExit.value) {
            // Dismissing by tapping outside or pressing No only hides the dialog and leaves the
            // game running.
            AlertDialog(
                onDismissRequest = {
                    gameViewModel.showExit.value = false
                },
                confirmButton = {
                    Button(
                        onClick = {
                            gameViewModel.showExit.value = false
                            if (Game.shared.mode != GameMode.Multiplayer && Game.shared.mode != GameMode.Tournament) {
                                // In any mode other than Multiplayer, Tournament or Friendly,
                                // nothing in SessionStore is cleared.
                                if (Game.shared.mode == GameMode.Friendly) {
                                    SessionStore.shared.friendlyMatchId = null
                                    SessionStore.shared.friendlyMatchState = null
                                }
                            } else {
                                // Multiplayer and Tournament share the online match fields, so
                                // both clear the same saved id and state.
                                SessionStore.shared.onlineMatchId = null
                                SessionStore.shared.onlineMatchState = null
                            }
                            if (!InterstitialAdManager.getInstance().isInterstitialDisabled() && InterstitialAdManager.getInstance().isInterstitialReady() &&
                                Game.shared.mode.isLocal) {
                                // The ad is shown only when it is enabled, ready and the mode is
                                // local. endGame then runs from the ad callback, and deal!! is
                                // read at that later moment.
                                InterstitialAdManager.getInstance().showInterstitial { Game.shared.endGame(Game.shared.deal!!.result) }
                            } else {
                                // This path is used when no interstitial can be shown, and it ends
                                // the game at once with the current deal's result.
                                Game.shared.endGame(Game.shared.deal!!.result)
                            }
                        },
                        colors = ButtonDefaults.buttonColors(backgroundColor = appViewModel.themeColor.value)
                    ) {
                        Text(stringResource(R.string.yes))
                    }
                },
                dismissButton = {
                    Button(
                        onClick = {
                            gameViewModel.showExit.value = false
                        },
                        colors = ButtonDefaults.buttonColors(backgroundColor = appViewModel.themeColor.value)
                    ) {
                        Text(stringResource(R.string.no))
                    }
                },
                text = {
                    Text(stringResource(R.string.quit_game))
                }
            )
        }
    }
}
