/*
 * Draws the local play menu as two equally sized image buttons side by side, with every size taken
 * from the available screen space. The left button starts a new quick game and navigates to the
 * game screen. The right button resumes a saved game. On first composition the screen view is
 * tracked and a store review may be requested. The remembered isReady flag is cleared by either
 * tap, which keeps the continue button disabled from then on.
 */
package ixdaza.ui.local

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import app.ui.AppViewModel
import app.ui.AppViewModel.AppScreen
import app.ui.components.AnimatedBox
import app.core.AnalyticsLogger
import app.core.SoundPlayer
import app.core.InterstitialAdManager
import app.core.ReviewPrompt
import app.core.ScreenTracker
import game.Game
import engine.GameMode
import app.images.ImageResources
import com.velteno.ixdaza.R

@Composable
fun LocalView(appViewModel: AppViewModel) {
    val enabled = remember { mutableStateOf(true) }
    val isReady = remember { mutableStateOf(true) }

    // A constant key makes this effect run once when the view enters composition, not on every
    // recomposition.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("local_view", "LocalView")
        if (ReviewPrompt.getInstance().shouldPromptRating()) {
            ReviewPrompt.getInstance().requestReview()
        }
    }
    BoxWithConstraints {
        // Both values are plain dp numbers, so the percentages below scale with the screen; for
        // example, a height of 400 gives 20 dp of vertical padding.
        val height = maxHeight.value
        val width = maxWidth.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = (5 * height / 100).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a width of 800, each button is 152 dp wide and 212.8 dp tall, and its overlay
            // is about 34 dp tall. The two buttons plus the 4% spacer fill 42% of the width,
            // centred by the Row.
            val buttonWidth = 19 * width / 100
            val buttonHeight = 1.4 * buttonWidth
            val overlayHeight = 16 * buttonHeight / 100
            AnimatedBox(
                modifier = Modifier.size(buttonWidth.dp, buttonHeight.toFloat().dp),
                enabled = enabled.value,
                onClick = {
                    SoundPlayer.getInstance().playButton()

                    if (InterstitialAdManager.getInstance().isInterstitialDisabled()) {
                        appViewModel.purchaseInProgress.value = true
                    } else {

                        // Cleared first, so the continue button is disabled as soon as a new game
                        // begins.
                        isReady.value = false
                        // The mode is set before startNewGame is called.
                        Game.getInstance().setGameMode(GameMode.Quick)
                        Game.getInstance().startNewGame()

                        appViewModel.navigateTo(AppScreen.Game)
                    }
                },
            ) {
                Image(
                    painter = painterResource(R.drawable.solo_quick),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                )
                // The overlay is drawn on top of the base image and centred in it;
                // ContentScale.Fit keeps its aspect ratio inside the smaller box.
                Image(
                    painter = painterResource(ImageResources.instance.quickButtonOverlay()),
                    contentDescription = null,
                    modifier = Modifier
                        .size(buttonWidth.dp, overlayHeight.toFloat().dp)
                        .align(Alignment.Center),
                    contentScale = ContentScale.Fit
                )
            }

            // A gap of 4% of the width, which is 32 dp at a width of 800.
            Spacer(modifier = Modifier.width((4 * width / 100).dp))
            // The button can only be pressed while isReady is true and a saved game exists.
            // exists() is called again on every recomposition. Its click clears isReady before
            // calling continueGame, so later taps are ignored, and it does not navigate from here.
            AnimatedBox(
                // Dimmed while there is no saved game to continue
                modifier = Modifier
                    .size(buttonWidth.dp, buttonHeight.toFloat().dp)
                    .alpha(if (Game.getInstance().getSavedGame().exists()) 1.0f else 0.5f),
                enabled = isReady.value && Game.getInstance().getSavedGame().exists(),
                onClick = {
                    isReady.value = false
                    AnalyticsLogger.getInstance().logEvent("continue_game")
                    SoundPlayer.getInstance().playButton()
                    Game.getInstance().continueGame()
                },
            ) {
                // This layers the same way as the quick button, using the continue artwork and its
                // overlay.
                Image(
                    painter = painterResource(R.drawable.solo_continue),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                )
                Image(
                    painter = painterResource(ImageResources.instance.continueButtonOverlay()),
                    contentDescription = null,
                    modifier = Modifier
                        .size(buttonWidth.dp, overlayHeight.toFloat().dp)
                        .align(Alignment.Center),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
