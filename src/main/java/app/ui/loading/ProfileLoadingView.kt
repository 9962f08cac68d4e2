/*
 * Draws a white circular progress indicator in the middle of a box that fills its parent. Its
 * diameter comes from DimensionUtils.scaled(35), so it follows the same screen scale as the other
 * screens.
 */
package app.ui.loading

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ui.AppViewModel
import app.ui.profile.ProfileViewModel
import app.ui.units.DimensionUtils

/**
 * The spinner shown in the profile popup while the profile view model is busy.
 */
@Composable
fun ProfileLoadingView(appViewModel: AppViewModel, viewModel: ProfileViewModel) {
    Box(modifier = Modifier.fillMaxSize()) {
        // align works only inside the Box scope, and the Box fills the available space, so the
        // spinner lands in the centre of the popup.
        CircularProgressIndicator(
            modifier = Modifier
                .size(DimensionUtils.scaled(35).dp)
                .align(Alignment.Center),
            color = Color.White
        )
    }
}
