/*
 * Lays out the settings overlay inside BoxWithConstraints, sizing both parts from the space it is
 * given: a left column a fifth of the width wide, and a framed panel filling the rest less a 40 dp
 * margin on each side. The panel's layers draw in order, so the section content sits over the
 * frame images and under the close button. The selected section is read from state, so picking a
 * tab recomposes the panel.
 */
package settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import android.graphics.BitmapFactory
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import app.ui.units.DimensionUtils
import app.ui.units.DimensionUtils.dpToPx as scaled
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.core.SoundPlayer
import app.images.ScreenSizeChecker
import app.settings.SettingsSectionsView
import app.settings.SettingsViewModel
import app.ui.AppViewModel
import app.ui.settings.SettingsStatisticsView
import ui.settings.help.SettingsHelpView
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import settings.options.SettingsOptionsView

/**
 * The settings overlay: the section tabs on the left, the selected section in a popup frame on
 * the right, and a close button that clears the overlay.
 */
@Composable
fun SettingsScreen(appViewModel: AppViewModel, settingsViewModel: SettingsViewModel) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The tablet check is remembered, so it runs once when the screen enters composition and its
    // result is kept from then on.
    val isLargeScreen = remember { ScreenSizeChecker.isTablet(configuration) }

    BoxWithConstraints {
        // A plain number used as dp: 40 on each side of the panel.
        val padding = 40
        val leftWidth = maxWidth * 0.2f
        // This is 25 dp; both the column and the panel are pushed down by it.
        val imageMaxHeight = 50.dp / 2

        Column(
            modifier = Modifier.width(leftWidth).offset(y = imageMaxHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SettingsSectionsView(appViewModel, settingsViewModel)
            // About opens as its own overlay, from a bar like the sections' above.
            val bar = remember { BitmapFactory.decodeResource(context.resources, R.drawable.bar_unselected) }
            // The bitmap is decoded only for its pixel height, converted to dp so the About bar is
            // as tall as its drawable; remember keeps the decode to once.
            Box(
                modifier = Modifier.fillMaxWidth().height(DimensionUtils.pxToDp(bar.height).dp).clickable {
                    SoundPlayer.instance.playButton()
                    appViewModel.showOverlay(AppViewModel.AppScreen.About)
                }
            ) {
                Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_unselected)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                // Right-aligned across the bar and shifted left by 20 scaled units, the label ends
                // short of the bar's right edge.
                Text(text = stringResource(R.string.ABOUT), modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart).offset(x = -scaled(20).dp), color = Color.White, fontSize = scaled(20).sp, fontFamily = FontFamily(Font(R.font.genovast)), textAlign = TextAlign.End)
            }
        }

        // For an 800 dp wide screen, leftWidth is 160 dp and the panel is 800 − 160 − 80 = 560 dp
        // wide, placed at x = 40 + 160 = 200 dp; its height is the full height less 50 dp.
        Box(
            modifier = Modifier.height(maxHeight - 50.dp)
                .width(maxWidth - leftWidth - (padding * 2).dp)
                .offset(x = padding.dp + leftWidth, y = imageMaxHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // The background is inset 12 dp top and bottom, so the motif and title images, drawn
            // at full size, overhang it.
            Image(
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(vertical = 12.dp),
                contentScale = ContentScale.FillBounds
            )
            Image(
                painter = painterResource(R.drawable.popup_motif),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            Image(
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_back)),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
                contentScale = ContentScale.FillBounds
            )
            // Only the selected section is composed; switching tabs replaces it inside the same
            // frame.
            when (settingsViewModel.selectedSection().value) {
                SettingsViewModel.Section.Options -> SettingsOptionsView(appViewModel, settingsViewModel)
                SettingsViewModel.Section.Statistics -> SettingsStatisticsView(appViewModel, settingsViewModel)
                SettingsViewModel.Section.Help -> SettingsHelpView.Content(appViewModel, settingsViewModel)
            }
            // Drawn last, the close button sits above the section content. On tablets it moves 40
            // dp in from the right edge and stays level; elsewhere it moves 20 dp in and 12 dp up,
            // over the frame's top.
            Image(
                painter = painterResource(R.drawable.close_button),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd)
                    .offset(x = -(if (isLargeScreen) 40.dp else 20.dp), y = if (isLargeScreen) 0.dp else (-12).dp)
                    .clickable {
                        // The sound plays before the overlay is cleared, in the same order as the
                        // About bar.
                        SoundPlayer.instance.playButton()
                        appViewModel.clearOverlay()
                    },
            )
        }
    }
}
