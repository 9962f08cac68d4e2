/*
 * Handles matchmaking for a waiting screen: on entering composition it logs the screen, then
 * either reconnects or starts matchmaking depending on RulesHolder, and on leaving it resets the
 * view model and cancels matchmaking if the scene is still Online.
 */
package waiting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import app.core.ScreenTracker
import app.core.RulesHolder
import app.ui.AppViewModel

@Composable
fun WaitingView(appViewModel: AppViewModel, viewModel: WaitingViewModel = viewModel()) {
    val scope = rememberCoroutineScope()

    // Keyed on a constant, so this runs once each time the view enters composition; a missing
    // player cancels matchmaking.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("waiting_view","WaitingView")
        // Reads the shared AppViewModel.instance, not the appViewModel parameter.
        val session = AppViewModel.instance.player.value
        if (session == null) {
            viewModel.cancelMatchMaking()
        }
    }

    DisposableEffect(true) {
        scope.launch {
            val hostRecent: Boolean = RulesHolder.getInstance().isHostRecent()
            if (hostRecent) {
                viewModel.reconnect()
            } else {
                viewModel.startMatchMaking()
            }
        }
        onDispose {
            viewModel.reset()
            if (appViewModel.scene.value == AppViewModel.AppScreen.Online) {
                viewModel.cancelMatchMaking()
            }
        }
    }

    WaitingViewFour(appViewModel, viewModel)
}
