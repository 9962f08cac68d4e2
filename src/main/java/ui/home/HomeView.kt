/*
 * Builds the home screen from the available width and height: it shows either an update-required
 * screen or a row with the logo and two buttons for local and online play. A game-mode selector
 * and its rule text are drawn on top in both cases. Two remembered flags are passed as `enabled`
 * to the buttons, and each button's tap clears its own flag. An online tap with no player runs a
 * connection check in the view model's scope, then either navigates or shows a snackbar. The
 * chosen game mode is kept in local state and written to RulesHolder on every selection.
 */
package ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewModelScope
import app.core.SoundPlayer
import app.core.ReviewPrompt
import app.core.RulesHolder
import app.core.ScreenTracker
import app.images.ImageResources
import app.network.ConnectionCheck
import app.ui.AppViewModel
import app.ui.components.AnimatedBox
import app.ui.segmented.SegmentedView
import app.ui.units.DimensionUtils
import app.ui.update.UpdateRequiredView
import com.velteno.ixdaza.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── Main home screen ──────────────────────────────────────────────────────────

@Composable
fun HomeView(appViewModel: AppViewModel) {
    // Both flags start true and survive recomposition, but they reset when HomeView leaves
    // composition and comes back. Nothing in this function sets localSelected back to true after
    // the solo tap.
    var onlineSelected by remember { mutableStateOf(true) }
    var localSelected  by remember { mutableStateOf(true) }

    // The constant key runs this effect once each time the screen enters composition. If the
    // screen leaves before the one-second delay ends, the coroutine is cancelled and ambient sound
    // is not resumed.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("home_view", "HomeView")
        delay(1000)
        SoundPlayer.instance.resumeAmbient()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth and maxHeight are in dp, and .value turns them into plain floats. Every size
        // below is a percentage of one of them; for example, sh = 400 gives topMargin = 20 dp.
        val sw = maxWidth.value
        val sh = maxHeight.value
        val topMargin = 5f * sh / 100f

        val player = appViewModel.player.value
        // The player's event type and the view model's updateRequired flag each replace the whole
        // button row. The rule selector is outside this if/else, so it is still drawn above the
        // update screen.
        if (player?.event?.type == "update_required") {
            UpdateRequiredView(appViewModel)
        } else if (appViewModel.updateRequired.value) {
            UpdateRequiredView(appViewModel)
        } else {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .offset(y = topMargin.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `width` is the logo width in on-screen DP units
                val width  = 32f * sw / 100f
                // `height` is used as the width of each button, and buttonHeight is its real
                // height. With sw = 800: width 256, height 152, buttonHeight 212.8, visionMargin
                // 32 and iconHeight about 34.05.
                val height = 19f * sw / 100f
                val buttonHeight = height * 1.4
                val visionMargin = 4f * sw / 100f
                val iconHeight = 16 * buttonHeight / 100

                // ── Logo ──────────────────────────────────────────────────────
                Image(
                    painter = painterResource(ImageResources.logo()),
                    contentDescription = null,
                    modifier = Modifier.size(width.dp, (width * 0.75).dp),
                )

                // This is one third of the width left after the logo, both buttons and the gap
                // between them. Arrangement.Center splits the other two thirds evenly between the
                // row's ends. With sw = 800 the leftover is 208, so this spacer and each outer
                // margin are about 69.33.
                Spacer(Modifier.width(((sw - width - (2 * height) - visionMargin) / 3).dp))

                // ── Solo button ───────────────────────────────────────────────
                AnimatedBox(
                    modifier = Modifier.size(height.dp, buttonHeight.dp),
                    enabled = localSelected,
                    onClick = {
                        localSelected = false
                        ReviewPrompt.instance.incrementTapCounter()
                        SoundPlayer.instance.playButton()
                        appViewModel.navigateTo(AppViewModel.AppScreen.Local)
                    },
                ) {
                    // The background image fills the whole button box.
                    Image(
                        painter = painterResource(R.drawable.main_solo),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The icon is centred, as wide as the button and 16% of its height.
                    // ContentScale.Fit keeps the icon's aspect ratio inside that box.
                    Image(
                        painter = painterResource(ImageResources.soloIcon()),
                        contentDescription = null,
                        modifier = Modifier
                            .size(height.dp, iconHeight.dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )
                }

                Spacer(Modifier.width(visionMargin.dp))

                // ── Online button ─────────────────────────────────────────────
                AnimatedBox(
                    modifier = Modifier.size(height.dp, buttonHeight.dp),
                    enabled = onlineSelected,
                    onClick = {
                        onlineSelected = false
                        when {
                            // With a player already loaded, navigation happens at once and the
                            // flag stays cleared.
                            appViewModel.player.value != null -> {
                                ReviewPrompt.instance.incrementTapCounter()
                                SoundPlayer.instance.playButton()
                                appViewModel.navigateTo(AppViewModel.AppScreen.Online)
                            }
                            // No player yet: check the connection first, then go online
                            !appViewModel.createAccountVisible.value -> {
                                // This puts the flag back before the async check. Only the
                                // immediate-navigation branch leaves it cleared, and with the
                                // create-account button shown the tap just clears it.
                                onlineSelected = true
                                // This runs in the shared AppViewModel.instance scope rather than
                                // the composition's, so it keeps running if HomeView leaves. The
                                // player is read again only after checkConnection returns.
                                AppViewModel.instance.viewModelScope.launch {
                                    ConnectionCheck.instance.checkConnection()
                                    if (appViewModel.player.value != null) {
                                        ReviewPrompt.instance.incrementTapCounter()
                                        SoundPlayer.instance.playButton()
                                        appViewModel.navigateTo(AppViewModel.AppScreen.Online)
                                    } else {
                                        // The flag was already set back to true, so after this
                                        // localized error snackbar the button can be tapped again.
                                        AppViewModel.instance.context.getString(R.string.CONNEXION_ERROR).let { AppViewModel.instance.displaySnackMessage(it) }
                                    }
                                }
                            }
                        }
                    },
                ) {
                    Image(
                        painter = painterResource(R.drawable.main_multiplayer),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                    )
                    Image(
                        painter = painterResource(ImageResources.multiplayerIcon()),
                        contentDescription = null,
                        modifier = Modifier
                            .size(height.dp, iconHeight.dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }

        // The starting mode comes from RulesHolder. This state is remembered inside
        // BoxWithConstraints, so a selection updates both this value (which recomposes the rule
        // text) and RulesHolder.
        var gameMode by remember { mutableStateOf(RulesHolder.instance.getGameMode()) }

        // These must stay in the same order as the segment items, because ruleTexts[gameMode] indexes them
        // with the selected segment. That index has to stay within 0..2.
        val ruleTexts = listOf(
            stringResource(R.string.GAME_SELECT_IXDAZA_RULE),
            stringResource(R.string.GAME_SELECT_CONTREE_RULE),
            stringResource(R.string.GAME_SELECT_IXDAZA_SA_RULE),
        )

        // ── Rule selector (overlaid at top) ───────────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = DimensionUtils.scaled(50).dp, bottom = DimensionUtils.scaled(10).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The three labels are in the same order as ruleTexts, and the index that didSelect
            // passes becomes the gameMode used below. The height of 95 is passed through as given.
            SegmentedView(
                height = 95,
                items = listOf(
                    stringResource(R.string.IXDAZA_MODE),
                    stringResource(R.string.CONTREE_MODE),
                    stringResource(R.string.IXDAZA_SA_MODE),
                ),
                selectedIndex = gameMode,
                didSelect = { index ->
                    gameMode = index
                    RulesHolder.instance.setGameMode(index)
                },
            )
            // This adds a one-dp gap between the selector and the rule text.
            Spacer(Modifier.height(1.dp))
            // The text shows the rule for the selected mode. The font family is built from the
            // font resource on each composition.
            Text(
                text      = ruleTexts[gameMode],
                color     = Color.White,
                fontSize  = 13.sp,
                fontFamily = FontFamily(Font(R.font.genovast)),
                textAlign = TextAlign.Center,
            )
        }
    }
}
