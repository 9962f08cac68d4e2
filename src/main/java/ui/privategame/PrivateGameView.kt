/*
 * Shows the private game screen: a centered spinner while the view model reports loading, an
 * empty-state view when its game list is empty, and the list view otherwise. A title image runs
 * along the top and a create button sits in the bottom end corner. Both are Box children placed
 * after the content, so they are drawn above it. On entering composition, a one-time effect
 * records the screen and starts the view model, so which branch is shown depends on state that
 * effect sets going.
 */
package ui.privategame

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.ui.AppViewModel
import com.velteno.ixdaza.R
import app.core.SoundPlayer
import app.core.ScreenTracker
import app.core.RulesHolder
import app.ui.units.DimensionUtils.dpToPx as scaled
import app.images.ImageResources
import app.images.ScreenSizeChecker

@Composable
fun PrivateGameView(
    appViewModel: AppViewModel,
    viewModel: PrivateGameViewModel
) {

    val configuration = LocalConfiguration.current
    // Remembered without keys, so the tablet check runs only on the first composition, and its
    // result sets the title padding below.
    val isLargeScreen = remember { ScreenSizeChecker.isTablet(configuration) }

    // The constant key makes this run once when the view enters composition, not on each
    // recomposition. Resume may run, and then one of the two start paths runs as well.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("private_game_view", "PrivateGameView")
        // A private game left running (the app was closed) is taken up again.
        if (RulesHolder.get().isPrivateHostRecent()) viewModel.resume()
        // When the rules are not yet enabled, onStart is called before waitForRules; onReady is
        // used only when they already are.
        if (RulesHolder.get().isEnabled()) viewModel.onReady() else {
            viewModel.onStart()
            viewModel.waitForRules()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The order of the branches matters: loading is tested first, so an empty list during
        // loading shows the spinner, not the empty view.
        when {
            viewModel.isLoading.value -> {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(scaled(35).dp, scaled(35).dp)
                        .align(Alignment.Center),
                    color = Color.White
                )
            }
            viewModel.games.value.isEmpty() -> {
                PrivateGameEmptyView(appViewModel = appViewModel, viewModel = viewModel)
            }
            else -> {
                PrivateGameListView(appViewModel = appViewModel, viewModel = viewModel)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Vertical padding is 65 dp on a tablet and 20 dp otherwise, per the check above.
            Image(
                painter = painterResource(ImageResources.multiFriendlyText),
                contentDescription = null,
                modifier = Modifier.padding(vertical = (if (isLargeScreen) 65 else 20).dp),
                contentScale = ContentScale.FillBounds
            )
        }

        // Floating "create game" button in the bottom end corner
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.End
        ) {

            // The negative offsets shift the button left by scaled(50) and up by scaled(30) from
            // the bottom end corner of the Column.
            Image(
                painter = painterResource(R.drawable.add_button),
                contentDescription = null,
                modifier = Modifier
                    .size(scaled(60).dp, scaled(60).dp)
                    .offset(x = -scaled(50).dp, y = -scaled(30).dp)
                    .clickable {
                        // The click sound plays before navigation starts, on every tap on the create
                        // button.
                        SoundPlayer.getInstance().playButton()
                        appViewModel.showOverlay(AppViewModel.AppScreen.PrivateGameCreate)
                    }
            )
        }
    }
}
