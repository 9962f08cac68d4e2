/*
 * Draws a vertical stack of three equal-height bars that act as tabs for the Options, Statistics
 * and Help sections of the settings screen. Each bar reads
 * settingsViewModel.selectedSection().value to choose between the selected and unselected bar
 * drawable. A tap plays the button sound and then writes that bar's own section into the same
 * value. All three rows take their height from one decoded bitmap, so they always match.
 */
package app.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.ui.AppViewModel
import app.core.SoundPlayer
import app.ui.units.DimensionUtils
import app.ui.units.DimensionUtils.dpToPx as scaled
import app.settings.SettingsViewModel.Section.Help
import app.settings.SettingsViewModel.Section.Options
import app.settings.SettingsViewModel.Section.Statistics

/**
 * The settings view model is the single source of which section is highlighted. Rows are laid out
 * top-down in Options, Statistics, Help order, each centred horizontally in the column.
 */
@Composable
fun SettingsSectionsView(appViewModel: AppViewModel, settingsViewModel: SettingsViewModel) {
  val scale = remember { DimensionUtils.scaleFactor }
  val context = LocalContext.current
  // Decoded once and kept by remember across recompositions. Only its pixel height is used, and it
  // comes from the unselected bar, so the selected bar is also drawn at that height.
  val image = remember {
    android.graphics.BitmapFactory.decodeResource(context.resources, R.drawable.bar_unselected)
  }
  Box(modifier = Modifier.fillMaxWidth()) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The row height is the bar image's pixel height passed through DimensionUtils.pxToDp and
      // read as dp, so it tracks the screen scale rather than the drawable's density.
      Box(
        modifier =
          Modifier.fillMaxWidth().height(DimensionUtils.pxToDp(image.height).dp).clickable {
            // The click sound plays before the section changes, on every tap, even one that
            // reselects the section already shown.
            SoundPlayer.getInstance().playButton(); settingsViewModel.selectedSection().value = Options
          }
      ) {
        // Only one row can match the selected section, so at most one bar shows the selected
        // drawable; any other section value leaves all three unselected. FillBounds stretches
        // either drawable to the row's box without keeping its aspect ratio.
        if (settingsViewModel.selectedSection().value == Options) Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_selected)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        else Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_unselected)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        // The label spans the row and is end-aligned, then shifted left by scaled(20) dp, so it
        // sits that far in from the right edge. The same scaled(20) value also sets the font size,
        // so the inset and the text size change together.
        Text(text = stringResource(id = R.string.SETTINGS), modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart).offset(x = -scaled(20).dp), color = Color.White, fontSize = scaled(20).sp, fontFamily = FontFamily(Font(R.font.genovast)), textAlign = TextAlign.End)
      }
      // Statistics row: same height and the same sound-then-select order as the Options row, but
      // it writes Statistics.
      Box(
        modifier =
          Modifier.fillMaxWidth().height(DimensionUtils.pxToDp(image.height).dp).clickable {
            SoundPlayer.getInstance().playButton(); settingsViewModel.selectedSection().value = Statistics
          }
      ) {
        if (settingsViewModel.selectedSection().value == Statistics) Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_selected)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        else Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_unselected)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        // Label comes from the STATS string resource, with the same inset, colour and font as the
        // other rows.
        Text(text = stringResource(id = R.string.STATS), modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart).offset(x = -scaled(20).dp), color = Color.White, fontSize = scaled(20).sp, fontFamily = FontFamily(Font(R.font.genovast)), textAlign = TextAlign.End)
      }
      // Help row, the last in the stack, built the same way and writing Help.
      Box(
        modifier =
          Modifier.fillMaxWidth().height(DimensionUtils.pxToDp(image.height).dp).clickable {
            SoundPlayer.getInstance().playButton(); settingsViewModel.selectedSection().value = Help
          }
      ) {
        if (settingsViewModel.selectedSection().value == Help) Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_selected)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        else Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_unselected)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        Text(text = stringResource(id = R.string.HELP), modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart).offset(x = -scaled(20).dp), color = Color.White, fontSize = scaled(20).sp, fontFamily = FontFamily(Font(R.font.genovast)), textAlign = TextAlign.End)
      }
    }
  }
}
