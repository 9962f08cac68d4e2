/*
 * Draws a label at the top centre of the screen while a last-trick request waits, and nothing at
 * all otherwise; the caller's offset sets how far down the label sits.
 */
package ic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.AppViewModel
import com.velteno.ixdaza.R
import gameboard.GameViewModelImpl as GameViewModel

/** The last trick is asked for but not shown yet: its title and the pending trick number. */
@Composable
fun RewindPendingView(appViewModel: AppViewModel, gameViewModel: GameViewModel, offset: Int) {
    // A null pending number means no request is waiting, so the function returns before composing
    // anything.
    val pending = gameViewModel.rewindPending.value ?: return
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // With a pending value of 3, the label reads the rewind title followed by 3, on the
        // current theme colour.
        Text(
            "${stringResource(R.string.REWIND_TITLE)} $pending",
            modifier = Modifier
                .offset(y = offset.dp)
                .background(appViewModel.themeColor.value)
                .padding(8.dp),
            color = Color.White
        )
    }
}
