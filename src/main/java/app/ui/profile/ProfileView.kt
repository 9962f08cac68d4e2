/*
 * Lays out the profile screen as a narrow left column of sections beside a content box, with back
 * and close buttons drawn over the content. On entering composition it records a screen view and
 * starts the view model's load, and on leaving it calls stop and then release. Both panes sit 25dp
 * below the top, and the content box takes the width left after the column and a 40dp margin on
 * each side.
 */
package app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.core.SoundPlayer
import app.ui.AppViewModel
import app.core.ScreenTracker as AnalyticsTracker
import app.images.ScreenSizeChecker
import com.velteno.ixdaza.R
import kotlinx.coroutines.launch

@Composable
fun ProfileView(appViewModel: AppViewModel, viewModel: ProfileViewModel = viewModel()) {
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // remember has no key, so the tablet check runs once and is not redone if the configuration
    // changes while this composition stays alive.
    val isLargeScreen = remember { ScreenSizeChecker.isTablet(configuration) }

    // The constant key makes this effect run once per entry into composition, not on every
    // recomposition.
    DisposableEffect(true) {
        AnalyticsTracker.trackScreen("profile_view", "ProfileView")
        // load runs in the composition's coroutine scope, so it is cancelled if the view leaves
        // composition before load finishes.
        scope.launch { viewModel.load() }
        onDispose {
            viewModel.stop()
            viewModel.release()
        }
    }

    BoxWithConstraints {
        val padding = 40
        // For a box 800dp wide, the column gets 160dp.
        val leftWidth = maxWidth * 0.2f
        val imageMaxHeight = 50.dp / 2

        Column(
            modifier = Modifier.width(leftWidth)
                .offset(y = imageMaxHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ProfileSectionsView(appViewModel, viewModel)
        }

        // With maxWidth 800dp, the width is 800 - 160 - 80 = 560dp, starting at x = 200dp and
        // leaving 40dp free on the right. The height drops 50dp, twice the 25dp top offset.
        Box(
            modifier = Modifier.height(maxHeight - 50.dp)
                .width(maxWidth - leftWidth - (padding * 2).dp)
                .offset(x = padding.dp + leftWidth, y = imageMaxHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            ProfileContentView(appViewModel, viewModel)

            // The back button is shown only while showBackButton is true, and clicking it sets
            // that value to false.
            if (viewModel.showBackButton.value) {
                Image(
                    painter = painterResource(R.drawable.back_button),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopStart)
                        .offset(x = if (isLargeScreen) 40.dp else 20.dp, y = if (isLargeScreen) 10.dp else (-5).dp)
                        .clickable {
                            // The click sound plays before the back action runs; hiding the button is
                            // the only state change here.
                            SoundPlayer.instance.playButton()
                            viewModel.showBackButton.value = false
                        },
                )
            }

            // These offsets mirror the back button's, pulling inward from the right edge by 40dp
            // on tablets and by 20dp otherwise.
            Image(
                painter = painterResource(R.drawable.close_button),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd)
                    .offset(x = -(if (isLargeScreen) 40.dp else 20.dp), y = if (isLargeScreen) 0.dp else (-12).dp)
                    .clickable {
                        // Same click sound as the back button, played before the view model closes
                        // the screen.
                        SoundPlayer.instance.playButton()
                        viewModel.close()
                    },
            )
        }
    }
}
