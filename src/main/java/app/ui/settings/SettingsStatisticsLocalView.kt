/*
 * Renders a scrollable screen of local game statistics read from SettingsViewModel, followed by a
 * button that resets them. Each statistic is a row with a localized label on the left and the
 * current value on the right, and thin dividers separate the rows. Values are read from each
 * property's .value while the UI is built and shown as whole numbers. The reset button plays a
 * click sound through the SoundPlayer singleton and then calls resetStatistics on the same view
 * model.
 */
package app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.ui.AppViewModel
import app.core.SoundPlayer
import app.settings.SettingsViewModel
import app.ui.units.DimensionUtils.dpToPx as scaled
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

@Composable
fun SettingsStatisticsLocalView(appViewModel : AppViewModel, settingsViewModel: SettingsViewModel){


    // The context is used only to load the drawable behind the reset button.
    val context = LocalContext.current
    // One font family is built here and passed to every Text on the screen, so changing the
    // typeface takes one edit.
    val genovast = FontFamily(Font(R.font.genovast))
    val colorText = Color.White
    // Gray at 30% alpha makes the dividers faint against the white text.
    val colorLine = Color.Gray.copy(alpha = 0.3f)

    // verticalScroll lets the rows scroll when the screen is shorter than the content; rows stack
    // from the top and align to the start edge.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {



        // SpaceBetween pushes the label to the start edge and the value to the end edge. Padding
        // and font size go through the scaled helper and are repeated in every row, so a style
        // change must be made in each row.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = scaled(16).dp, vertical = scaled(20).dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = stringResource(id = R.string.STATS_NB_GAMES), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
            // toInt() turns the stored number into an integer before it becomes text.
            Text(text = settingsViewModel.gamesCount.value.toInt().toString(), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
        }


        Divider(color = colorLine, thickness = 1.dp)

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = scaled(16).dp, vertical = scaled(20).dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = stringResource(id = R.string.STATS_NB_GAMES_WON), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
            // The value is converted to Float first, then truncated toward zero by toInt(), so a
            // stored 3.7 would display as "3".
            Text(text = settingsViewModel.gamesWonCount.value.toFloat().toInt().toString(), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
        }

        Divider(color = colorLine, thickness = 1.dp)



        Row(modifier = Modifier.fillMaxWidth().padding( horizontal = scaled(16).dp, vertical = scaled(20).dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = stringResource(id = R.string.STATS_NB_DEALS), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
            Text(text = settingsViewModel.dealsCount.value.toInt().toString(), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
        }

        Divider(color = colorLine, thickness = 1.dp)

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = scaled(16).dp, vertical = scaled(20).dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = stringResource(id = R.string.STATS_NB_CAPOT), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
            Text(text = settingsViewModel.capotCount.value.toInt().toString(), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
        }

        Divider(color = colorLine, thickness = 1.dp)

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = scaled(16).dp, vertical = scaled(20).dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Each label comes from a string resource, so its wording depends on the device
            // locale.
            Text(text = stringResource(id = R.string.STATS_NB_GENERALE), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
            Text(text = settingsViewModel.generaleCount.value.toInt().toString(), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
        }

        Divider(color = colorLine, thickness = 1.dp)

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = scaled(16).dp, vertical = scaled(20).dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = stringResource(id = R.string.STATS_SCORE_AV), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
            // The average is truncated, not rounded: an average of 87.9 is shown as "87".
            Text(text = settingsViewModel.averageScore.value.toInt().toString(), fontSize = scaled(16).sp, fontFamily = genovast,color = colorText)
        }



        // No divider comes before this row. Its bottom padding of 15.dp does not go through
        // scaled, unlike the padding of the statistic rows.
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 15.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {

            // The clickable Box takes half the row width, and Arrangement.Center centres it, so
            // the whole half-width area reacts to taps.
            Box(modifier = Modifier.fillMaxWidth(0.50f).clickable{
                // The click sound plays before statistics are reset, on every tap.
                SoundPlayer
                    .getInstance()
                    .playButton()
                settingsViewModel.resetStatistics()}) {

                // A null contentDescription makes accessibility services skip the image. The
                // button's meaning comes from the Text drawn over it.
                Image(rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.options_selected)), contentDescription = null,modifier = Modifier.align(Alignment.Center).fillMaxSize(), contentScale = ContentScale.Fit)

                // Box draws its children in order, so this label sits on top of the image. Its
                // size of 17 is one step larger than the statistic text.
                Text(text =stringResource(id = R.string.STAT_RESET), textAlign = TextAlign.Center, color = colorText, fontFamily = genovast, modifier=Modifier.align(Alignment.Center), fontSize = scaled(17).sp)
            }

        }

    }
}
