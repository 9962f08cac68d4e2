/*
 * Renders a row of four equally sized image buttons for multiplayer entry: random match, ranking,
 * private match and tournament. Their sizes come from BoxWithConstraints, so the row scales with
 * the available width. Three buttons block repeated taps with remembered flags that are cleared on
 * click. Random and private restore theirs after 500 ms through the view model's scope, while
 * tournament gets its flag back only when the view leaves composition. Random and private first
 * check InterstitialAdManager and RulesHolder to decide whether an interstitial is shown before
 * they navigate.
 */
package online

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import app.core.SoundPlayer
import app.core.InterstitialAdManager
import app.core.ReviewPrompt
import app.core.RulesHolder
import app.core.ScreenTracker
import app.images.ImageResources
import app.ui.AppViewModel
import app.ui.components.AnimatedBox
import com.velteno.ixdaza.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Vue du menu multijoueur (4 boutons).
 */
@Composable
fun OnlineView(appViewModel: AppViewModel) {
    // Each flag feeds one button's enabled parameter, and setting it false on click blocks a
    // second tap while navigation runs. The ranking button has no flag and always stays enabled.
    val randomButtonVisible = remember { mutableStateOf(true) }
    val privateButtonVisible = remember { mutableStateOf(true) }
    val tournamentButtonVisible = remember { mutableStateOf(true) }

    // The constant key makes the effect run once when the view enters composition, not on each
    // recomposition, and onDispose runs when the view leaves.
    DisposableEffect(true) {
        ScreenTracker.trackScreen("online_view", "OnlineView")
        // A rating request is made only when ReviewPrompt says so, so opening this screen is just
        // one chance to prompt.
        if (ReviewPrompt.getInstance().shouldPromptRating()) {
            ReviewPrompt.getInstance().requestReview()
        }
        // This reset is the only place the tournament flag returns to true, because its click
        // handler launches no delayed restore.
        onDispose {
            randomButtonVisible.value = true
            privateButtonVisible.value = true
            tournamentButtonVisible.value = true
        }
    }

    BoxWithConstraints {
        val maxWidthValue = maxWidth.value
        val maxHeightValue = maxHeight.value
        // Multiplying by 5 here and dividing by 100 in the padding gives vertical padding of 5% of
        // the height: a 400 dp tall box gives 2000, then 20 dp.
        val centerY = maxHeightValue * 5
        // Dimensions des boutons proportionnelles a la largeur disponible
        val dynamicButtonWidth = maxWidthValue * 18 / 100
        // Buttons keep a 1:1.4 aspect ratio. At an 800 dp width each button is 144 wide and 201.6
        // tall, each gap is 32, and each icon is about 32.3 tall. Four buttons plus three gaps
        // take 672 dp, 84% of any width, so the centred row always fits.
        val dynamicButtonHeight = dynamicButtonWidth * 1.4
        val buttonSpacing = maxWidthValue * 4 / 100
        val iconHeight = dynamicButtonHeight * 16 / 100

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = (centerY / 100).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Bouton 1 - Partie aleatoire
            AnimatedBox(
                modifier = Modifier.size(dynamicButtonWidth.dp, dynamicButtonHeight.dp),
                enabled = randomButtonVisible.value,
                onClick = {
                    randomButtonVisible.value = false
                    if (InterstitialAdManager.getInstance().isInterstitialDisabled()) {
                        // When interstitials are disabled, this branch only sets the flag and does
                        // not navigate, and the button is still re-enabled after the delay below.
                        appViewModel.purchaseInProgress.value = true
                    } else if (!InterstitialAdManager.getInstance().isCooldownActive() &&
                        InterstitialAdManager.getInstance().isInterstitialReady() &&
                        !RulesHolder.getInstance().isHostRecent()
                    ) {
                        // Goes on to Waiting once the ad closes.
                        InterstitialAdManager.getInstance().showInterstitial { appViewModel.navigateTo(AppViewModel.AppScreen.Waiting) }
                    } else {
                        // This branch runs when the cooldown is active, no ad is ready, or
                        // RulesHolder reports a recent host, so the player goes straight to
                        // Waiting.
                        appViewModel.navigateTo(AppViewModel.AppScreen.Waiting)
                    }
                    SoundPlayer.getInstance().playButton()
                    appViewModel.viewModelScope.launch {
                        // The coroutine runs in the view model's scope rather than the
                        // composition's, and after 500 ms it sets the flag back to true.
                        delay(500)
                        randomButtonVisible.value = true
                    }
                }
            ) {
                // The artwork fills the button width, and the icon is centred on top of it. The
                // icon is as wide as the button and 16% as tall, with Fit scaling so it keeps its
                // proportions.
                Image(
                    painter = painterResource(R.drawable.multi_play),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                )
                Image(
                    painter = painterResource(ImageResources.instance.playIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(dynamicButtonWidth.dp, iconHeight.dp).align(Alignment.Center),
                    contentScale = ContentScale.Fit
                )
            }

            // Each gap is 4% of the available width.
            Spacer(modifier = Modifier.width(buttonSpacing.dp))

            // Bouton 2 - Classement
            AnimatedBox(
                modifier = Modifier.size(dynamicButtonWidth.dp, dynamicButtonHeight.dp),
                enabled = true,
                onClick = {
                    SoundPlayer.getInstance().playButton()
                    appViewModel.showOverlay(AppViewModel.AppScreen.Rank)
                }
            ) {
                // The ranking button opens Rank through showOverlay rather than navigateTo, and
                // with no disable flag each tap calls showOverlay again.
                Image(
                    painter = painterResource(R.drawable.multi_ranking),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                )
                Image(
                    painter = painterResource(ImageResources.instance.rankingIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(dynamicButtonWidth.dp, iconHeight.dp).align(Alignment.Center),
                    contentScale = ContentScale.Fit
                )
            }

            Spacer(modifier = Modifier.width(buttonSpacing.dp))

            // Bouton 3 - Partie conviviale
            AnimatedBox(
                modifier = Modifier.size(dynamicButtonWidth.dp, dynamicButtonHeight.dp),
                enabled = privateButtonVisible.value,
                onClick = {
                    privateButtonVisible.value = false
                    SoundPlayer.getInstance().playButton()
                    if (InterstitialAdManager.getInstance().isInterstitialDisabled()) {
                        // As with the random button, this sets the flag without navigating.
                        appViewModel.purchaseInProgress.value = true
                    } else if (!InterstitialAdManager.getInstance().isCooldownActive() &&
                        InterstitialAdManager.getInstance().isInterstitialReady() &&
                        !RulesHolder.getInstance().isPrivateHostRecent()
                    ) {
                        // Here showInterstitial is called without a callback, and navigation to
                        // PrivateGame follows at once, while the random button navigates from the
                        // ad's callback.
                        InterstitialAdManager.getInstance().showInterstitial()
                        appViewModel.navigateTo(AppViewModel.AppScreen.PrivateGame)
                    } else {
                        appViewModel.navigateTo(AppViewModel.AppScreen.PrivateGame)
                    }
                    appViewModel.viewModelScope.launch {
                        delay(500)
                        privateButtonVisible.value = true
                    }
                }
            ) {
                Image(
                    painter = painterResource(R.drawable.multi_friendly),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                )
                Image(
                    painter = painterResource(ImageResources.instance.friendlyIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(dynamicButtonWidth.dp, iconHeight.dp).align(Alignment.Center),
                    contentScale = ContentScale.Fit
                )
            }

            Spacer(modifier = Modifier.width(buttonSpacing.dp))

            // Bouton 4 - Tournoi
            AnimatedBox(
                modifier = Modifier.size(dynamicButtonWidth.dp, dynamicButtonHeight.dp),
                enabled = tournamentButtonVisible.value,
                onClick = {
                    tournamentButtonVisible.value = false
                    SoundPlayer.getInstance().playButton()
                    appViewModel.navigateTo(AppViewModel.AppScreen.Tournament)
                }
            ) {
                // The tournament button navigates without checking InterstitialAdManager or
                // RulesHolder.
                Image(
                    painter = painterResource(R.drawable.multi_tournament),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                )
                Image(
                    painter = painterResource(ImageResources.instance.tournamentIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(dynamicButtonWidth.dp, iconHeight.dp).align(Alignment.Center),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
