/*
 * Hosts the shop overlay and its purchase flow. A DisposableEffect logs the screen and starts
 * loadShop when the shop enters composition, and when it leaves it dismisses any pending purchase
 * and resets the view model. The width is split into a section column and a content box, and the
 * close button clears the app overlay. A dialog appears whenever a selected item and a purchase
 * state are both set. Its yes button branches on that state: a paid item goes to buy or
 * startPurchase, and a video request goes to RewardedVideo.
 */
package app.shop

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.core.SoundPlayer
import app.core.RewardedAdManager
import app.core.ScreenTracker
import app.images.ScreenSizeChecker
import app.ui.AppViewModel
import com.velteno.ixdaza.R
import kotlinx.coroutines.launch

/**
 * The Shop overlay: section bars on the left, the chosen section on the right, a close button,
 * and the confirmation asked for the selected item. The shop loads when shown and is reset when
 * it leaves.
 */
@Composable
fun ShopView(appViewModel: AppViewModel = AppViewModel.instance, viewModel: ShopViewModel = viewModel()) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isLargeScreen = remember { ScreenSizeChecker.isTablet(configuration) }
    // Remembered, so the ad manager created on the first video request survives recompositions.
    val rewarded = remember { RewardedVideo() }

    // Keyed on a constant, so the body runs once when the shop enters composition and onDispose
    // runs once when it leaves.
    DisposableEffect(true) {
        ScreenTracker.trackScreen("shop_view", "ShopView")
        // Launched in the composition's scope, so the load is cancelled if the shop leaves before
        // it finishes.
        scope.launch { viewModel.loadShop() }
        onDispose {
            viewModel.dismissPurchase()
            viewModel.reset()
        }
    }

    BoxWithConstraints {
        // Horizontal gap in dp on each side of the content box. The box width subtracts it twice
        // and the x offset adds it once.
        val padding = 40
        val leftWidth = maxWidth * 0.2f
        val top = 50.dp / 2

        Column(
            modifier = Modifier.width(leftWidth).offset(y = top),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ShopSectionsView(appViewModel, viewModel)
        }

        // For example, maxWidth 800dp gives leftWidth 160dp and a box 800 - 160 - 80 = 560dp wide,
        // placed at x = 40 + 160 = 200dp.
        Box(
            modifier = Modifier.height(maxHeight - 50.dp)
                .width(maxWidth - leftWidth - (padding * 2).dp)
                .offset(x = padding.dp + leftWidth, y = top),
            contentAlignment = Alignment.TopStart,
        ) {
            ShopContentScreen.ShopContent(appViewModel, viewModel)

            Image(
                painter = painterResource(R.drawable.close_button),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd)
                    .offset(x = -(if (isLargeScreen) 40.dp else 20.dp), y = if (isLargeScreen) 0.dp else (-12).dp)
                    .clickable {
                        SoundPlayer.instance.playButton()
                        appViewModel.clearOverlay()
                    },
            )
        }
    }

    val item = viewModel.getSelectedItem().value
    val state = viewModel.getPurchaseState().value
    // The dialog exists only while both values are set, so clearing either one closes it.
    if (item != null && state != null) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissPurchase() },
            confirmButton = {
                Button(
                    onClick = {
                        when (state) {
                            ShopViewModel.PurchaseState.AskBuy -> {
                                // An item with no details is bought through buy. An item with
                                // details goes to startPurchase, but only when the context is an
                                // Activity; otherwise nothing starts.
                                val details = item.details
                                val activity = context as? Activity
                                scope.launch {
                                    if (details == null) viewModel.buy(item)
                                    else if (activity != null) viewModel.startPurchase(details, activity)
                                }
                                // Runs right after the launch, not when the purchase ends, so the
                                // dialog closes without waiting.
                                viewModel.dismissPurchase()
                            }
                            ShopViewModel.PurchaseState.AskVideo -> {
                                // Closes the question first. If no video can be shown, the item is
                                // selected again and the state is set to VideoNotReady, which
                                // reopens the dialog as a notice.
                                viewModel.dismissPurchase()
                                if (!rewarded.show(context as? Activity)) {
                                    viewModel.selectItem(item)
                                    viewModel.getPurchaseState().value = ShopViewModel.PurchaseState.VideoNotReady
                                }
                            }
                            // The notice has only this button, and it just closes the dialog.
                            ShopViewModel.PurchaseState.VideoNotReady -> viewModel.dismissPurchase()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(backgroundColor = appViewModel.themeColor.value),
                    content = ShopComposables.yesButton
                )
            },
            dismissButton = if (state == ShopViewModel.PurchaseState.VideoNotReady) null else {
                {
                    // Only built for the two question states; the VideoNotReady notice gets no
                    // dismiss button.
                    Button(
                        onClick = { viewModel.dismissPurchase() },
                        colors = ButtonDefaults.buttonColors(backgroundColor = appViewModel.themeColor.value),
                        content = ShopComposables.noButton
                    )
                }
            },
            text = {
                Text(
                    text = stringResource(
                        if (state == ShopViewModel.PurchaseState.VideoNotReady) R.string.PAYWALL_LOADING_AD else R.string.SHOP_BUY
                    ),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(10.dp)
                )
            }
        )
    }
}

/**
 * The shop's rewarded video: loading starts on the first request, which then finds no video
 * ready; a later request shows it once loaded. The reward is credited by RewardedAdManager.
 */
private class RewardedVideo {
    /**
     * Stays null until the first show call that has an Activity, which creates the manager and
     * starts it.
     */
    private var manager: RewardedAdManager? = null

    fun show(activity: Activity?): Boolean {
        val current = manager
        if (current == null) {
            // With a null activity nothing is created, so the next call tries again.
            if (activity != null) manager = RewardedAdManager().also { it.start(activity) }
            return false
        }
        // Once a manager exists, this returns false until it reports an ad ready, and returns true
        // only after showAd has been called.
        if (!current.isAdReady) return false
        current.showAd()
        return true
    }
}
