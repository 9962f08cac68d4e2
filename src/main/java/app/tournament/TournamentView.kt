/*
 * Shows the tournament screen. On first entry it logs the screen view and starts loading the
 * tournament. While `loading` is true it shows a centred spinner. Once loading ends, it shows the
 * registered or unregistered view, depending on the loaded tournament's `isRegistered` flag. A
 * header image is emitted after that content in every state.
 */
package app.tournament

import app.core.ScreenTracker
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.ui.units.DimensionUtils
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.ui.AppViewModel

@Composable
fun TournamentView(
    appViewModel: AppViewModel,
    viewModel: TournamentViewModel
) {
    val configuration = LocalConfiguration.current
    // `remember` has no key, so `isTablet` is evaluated once for this composition and is not
    // recomputed when `configuration` later changes.
    val isLargeScreen = remember {
        ScreenSizeChecker.isTablet(configuration)
    }

    // The key is a constant, so this runs once when the view enters composition and not on
    // recomposition. Leaving and re-entering composition runs tracking and loading again.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("tournament_view", "TournamentView")
        viewModel.loadTournament()
    }



    // `loading` starts as true in the view model, so the spinner shows until `loadTournament`
    // finishes. Reading `.value` here makes the view recompose when it flips.
    if (viewModel.loading.value) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(DimensionUtils.scaledSize(35).dp, DimensionUtils.scaledSize(35).dp)
                    .align(Alignment.Center),
                color = Color.White
            )
        }
    } else {

        // If loading ended with no tournament (an empty list or a failed fetch), this branch
        // renders nothing and only the header below remains.
        viewModel.tournament.value?.let {
            if (it.isRegistered) {
                RegisteredTournamentView(appViewModel, viewModel)
            } else {
                UnRegisteredTournamentView(appViewModel, viewModel)
            }
        }
    }

    // This sits outside the `if`/`else`, so the header is emitted in the loading state and in the
    // loaded state alike.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {


            Image(
                painter = painterResource(id =  ImageResources.headerImage()),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = if (isLargeScreen) 50.dp else 14.dp)
                    .size(if (isLargeScreen) 80.dp else 60.dp),
            )


        }
    }

}
