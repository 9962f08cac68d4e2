/*
 * A yes/no dialog driven by two flags on the game view model. Every way out of it clears
 * rewindRequested, and only the yes button also sets showRewind.
 */
package app.rewind

import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velteno.ixdaza.R
import gameboard.GameViewModelImpl as GameViewModel

/** Asks before showing the last trick: yes shows it, either answer drops the request. */
@Composable
fun RewindConfirmView(gameViewModel: GameViewModel) {
    // A back press or a tap outside counts as no: it clears rewindRequested and leaves showRewind
    // alone. On yes, the request is cleared before showRewind is set, both within the same click.
    AlertDialog(
        onDismissRequest = { gameViewModel.rewindRequested.value = false },
        confirmButton = {
            Button(onClick = {
                gameViewModel.rewindRequested.value = false
                gameViewModel.showRewind.value = true
            }) { Text(stringResource(R.string.YES)) }
        },
        dismissButton = {
            Button(onClick = { gameViewModel.rewindRequested.value = false }) { Text(stringResource(R.string.NO)) }
        },
        text = { Text(stringResource(R.string.REWIND_TITLE)) }
    )
}
