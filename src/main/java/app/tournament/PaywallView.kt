/*
 * Draws a modal paywall popup over a dimmed full-screen backdrop. It reads the player's coin
 * balance from AppViewModel and the price from RulesHolder to pick the first button's label and
 * action. Each button plays a sound through SoundPlayer. The first button then either launches
 * appViewModel.paywallBuy in a composition-scoped coroutine or switches appViewModel's overlay to
 * the Shop screen, and the second button switches the overlay to Shop. A third button, shown only
 * under the ad condition checked below, calls InterstitialAdManager.onResume and guards itself
 * with a remembered flag. Most sizes are scaled through DimensionUtils, apart from the fixed 45dp
 * button heights, 20dp side padding and 10dp text padding.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

import kotlinx.coroutines.launch

import app.core.SoundPlayer
import app.core.InterstitialAdManager
import app.core.RulesHolder
import app.images.ScreenSizeChecker
import app.ui.AppViewModel
import app.ui.units.DimensionUtils

/**
 * Takes all of its state from appViewModel and the RulesHolder, SoundPlayer and
 * InterstitialAdManager singletons, except the local watchingAd flag, and writes its results back
 * into appViewModel's state fields.
 */
@Composable
fun PaywallView(appViewModel: AppViewModel) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }
    val player = appViewModel.player.value
    // A null player counts as 0 coins, so with a price of 50 the check is 0 >= 50, which is false,
    // and the buy-coins label is shown; with a price of 0 even a null player can afford. The value
    // is fixed for this composition, and the click handler below uses the same snapshot.
    val canAfford = (player?.coins ?: 0) >= RulesHolder.getInstance().price
    // This scope is tied to PaywallView's time in composition, so a purchase coroutine launched
    // from it is cancelled if the popup leaves composition.
    val scope = rememberCoroutineScope()

    // The flag is kept across recompositions but starts again at false if PaywallView leaves
    // composition and is composed anew. It drives both the click guard and the label of the
    // consent button.
    val watchingAd = remember { mutableStateOf(false) }

    // A full-screen black surface at 60% alpha dims everything drawn behind the popup.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black.copy(alpha = 0.6f),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // maxWidth is the full width available, so on a 400dp wide screen the popup is 240dp
            // wide; its height comes from the Column's content.
            val popupWidth = (maxWidth.value * 0.6).dp
            val popupModifier = Modifier
                .width(popupWidth)
                .align(Alignment.Center)

            Box(modifier = popupModifier) {
                // matchParentSize stretches the background to whatever size the Column gives the
                // Box, so the image never changes the popup's own size.
                Image(
                    painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds,
                )

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.height(DimensionUtils.scaleSize(32).dp))

                    val paywallText = stringResource(R.string.PAYWALL_TEXT)
                    Text(
                        text = paywallText,
                        color = Color.White,
                        fontSize = DimensionUtils.scaleSize(18).sp,
                        textAlign = TextAlign.Center,
                    )

                    Spacer(modifier = Modifier.height(DimensionUtils.scaleSize(16).dp))

                    // Each button is 200 scaled units wide in a row as wide as the popup minus
                    // 40dp of horizontal padding, and SpaceEvenly spreads any leftover space
                    // around them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        Box(
                            modifier = Modifier
                                .paint(
                                    rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)),
                                    contentScale = ContentScale.FillBounds,
                                )
                                .size(DimensionUtils.scaleWidth(200).dp, 45.dp)
                                .clickable {
                                    SoundPlayer.getInstance().playButton()
                                    // This branch uses the canAfford snapshot from the current
                                    // composition, so the action always matches the label drawn on
                                    // the button.
                                    if (canAfford) {
                                        scope.launch { appViewModel.paywallBuy() }
                                    } else {
                                        // Clears the purchase flag before switching the overlay to
                                        // the Shop screen, so no purchase is marked as running
                                        // when a player without enough coins is sent there.
                                        appViewModel.purchaseInProgress.value = false
                                        appViewModel.overlay.value = AppViewModel.AppScreen.Shop
                                    }
                                },
                        ) {
                            val payText = if (canAfford) {
                                // The price is passed as a format argument to PAYWALL_BUTTON_PAY,
                                // so the label shows the same value that the canAfford check used.
                                stringResource(
                                    R.string.PAYWALL_BUTTON_PAY,
                                    RulesHolder.getInstance().price,
                                )
                            } else {
                                stringResource(R.string.PAYWALL_BUTTON_BUY_COINS)
                            }
                            Text(
                                text = payText,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(vertical = 10.dp),
                                color = Color.White,
                                fontSize = DimensionUtils.scaleSize(18).sp,
                            )
                        }

                        Box(
                            modifier = Modifier
                                .paint(
                                    rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)),
                                    contentScale = ContentScale.FillBounds,
                                )
                                .size(DimensionUtils.scaleWidth(200).dp, 45.dp)
                                .clickable {
                                    SoundPlayer.getInstance().playButton()
                                    // Sets paywallVisible to true before switching the overlay to
                                    // Shop, whereas the first button's shop path clears
                                    // purchaseInProgress instead.
                                    appViewModel.paywallVisible.value = true
                                    appViewModel.overlay.value = AppViewModel.AppScreen.Shop
                                },
                        ) {
                            Text(
                                text = stringResource(R.string.PAYWALL_BUTTON_REMOVE_ADS),
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(vertical = 10.dp),
                                color = Color.White,
                                fontSize = DimensionUtils.scaleSize(18).sp,
                            )
                        }
                    }

                    // Offered only while ads are disabled and consent has not been given
                    if (InterstitialAdManager.getInstance().isAdDisabled() && !InterstitialAdManager.getInstance().hasUserConsent()) {
                        Spacer(modifier = Modifier.height(DimensionUtils.scaleSize(4).dp))

                        // This row is only composed when the condition above holds. Its single
                        // button is wider than the two above, at 350 scaled units.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                        ) {
                            Box(
                                modifier = Modifier
                                    .paint(
                                        rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)),
                                        contentScale = ContentScale.FillBounds,
                                    )
                                    .size(DimensionUtils.scaleWidth(350).dp, 45.dp)
                                    .clickable {
                                        // The flag makes the handler act only on the first tap:
                                        // while it is true, later taps neither replay the sound
                                        // nor call onResume again.
                                        if (!watchingAd.value) {
                                            watchingAd.value = true
                                            SoundPlayer.getInstance().playButton()
                                            InterstitialAdManager.getInstance().onResume()
                                        }
                                    },
                            ) {
                                // Reading watchingAd.value here subscribes this Text to the flag,
                                // so the label changes to the loading text as soon as the first
                                // tap sets it.
                                Text(
                                    text = stringResource(if (watchingAd.value) R.string.PAYWALL_LOADING_AD else R.string.PAYWALL_BUTTON_CONSENT),
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .padding(vertical = 10.dp),
                                    color = Color.White,
                                    fontSize = DimensionUtils.scaleSize(18).sp,
                                )
                            }
                        }
                    }

                    // This bottom spacer closes the popup's content inside the background image,
                    // matching the 32 scaled units of space at the top.
                    Spacer(modifier = Modifier.height(DimensionUtils.scaleSize(16).dp))
                }
            }
        }
    }
}
