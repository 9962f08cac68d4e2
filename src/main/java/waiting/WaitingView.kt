package waiting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import sb.Analytics
import sb.MatchSession
import wb.AppViewModel

@Composable
fun WaitingView(appViewModel: AppViewModel, viewModel: WaitingViewModel = viewModel()) {
    val scope = rememberCoroutineScope()

    LaunchedEffect(true) {
        Analytics.logScreen("waiting_view","WaitingView")
        // With no session, any matchmaking is cancelled on entry.
        val session = AppViewModel.getInstance().session().value
        if (session == null) {
            viewModel.cancelMatchMaking()
        }
    }

    DisposableEffect(true) {
        // An active match resumes through reconnect instead of queuing a new one; the check runs
        // once, keyed on a constant.
        scope.launch {
            val healthCheck: Boolean = MatchSession.getInstance().hasActiveMatch()
            if (healthCheck) {
                viewModel.reconnect()
            } else {
                viewModel.startMatchMaking()
            }
        }
        onDispose {
            viewModel.reset()
            // Leaving while the current screen is still Online cancels matchmaking; navigating to
            // any other screen keeps the queued match.
            if (appViewModel.currentScreen().value == AppViewModel.AppScreen.Online) {
                viewModel.cancelMatchMaking()
            }
        }
    }

    WaitingViewFour(appViewModel, viewModel)
}
