/*
 * Hosts the link screen. It resets the form once when the screen is first composed. It then shows
 * one of four sub-views, chosen by the view model's current mode.
 */
package app.ui.link

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.AppViewModel

@Composable
fun LinkView(appViewModel: AppViewModel, viewModel: LinkViewModel) {
    // The key is a constant, so initForm runs once each time LinkView enters composition. It does
    // not run again on recomposition.
    LaunchedEffect(true) {
        viewModel.initForm()
    }

    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Reading mode.value here recomposes the screen whenever the mode changes. Any mode
            // other than these four leaves the column empty.
            when (viewModel.mode.value) {
                LinkViewModel.FormState.Default -> LinkDefaultView(appViewModel, viewModel)
                LinkViewModel.FormState.Update -> LinkUpdateView(appViewModel, viewModel)
                LinkViewModel.FormState.Result -> LinkResultView(appViewModel, viewModel)
                LinkViewModel.FormState.Choice -> LinkChoiceView(appViewModel, viewModel)
                else -> {}
            }
        }
    }
}
