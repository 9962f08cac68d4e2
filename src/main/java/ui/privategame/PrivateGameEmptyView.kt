/*
 * Fills its space and centres one invitation text; only the text is clickable, not the empty area
 * around it.
 */
package ui.privategame

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.core.SoundPlayer
import app.ui.AppViewModel
import com.velteno.ixdaza.R

/**
 * Shown when no private room is open: a tap on the invitation opens the create popup.
 */
@Composable
fun PrivateGameEmptyView(appViewModel: AppViewModel, viewModel: PrivateGameViewModel) {
    // The box fills its parent, so the invitation sits in the middle of the area a room list would
    // take.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.CREATE_PRIVATE_ROOM),
            modifier = Modifier.clickable {
                // The button sound plays first, then the create-room overlay is shown through the
                // app view model.
                SoundPlayer.getInstance().playButton()
                appViewModel.showOverlay(AppViewModel.AppScreen.PrivateGameCreate)
            },
            color = Color.White,
            fontSize = 20.sp,
            fontFamily = FontFamily(Font(R.font.genovast))
        )
    }
}
