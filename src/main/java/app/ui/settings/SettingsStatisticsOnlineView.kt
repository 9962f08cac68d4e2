/*
 * Builds a scrollable screen that lists the player's online statistics and offers a reset button.
 * Six rows each pair a localized label on the left with a number on the right, and the number is
 * read from a SettingsViewModel getter through .value. The rows share the same padding, font,
 * colour and size. Thin dividers separate the first five rows. Below them, a tap on the button
 * image plays a click sound and then asks the view model to reset the online statistics.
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
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.core.SoundPlayer
import app.settings.SettingsViewModel
import app.ui.units.DimensionUtils
import app.ui.AppViewModel

/**
 * Only settingsViewModel is read in this body. Each statistic is read again whenever this
 * composable recomposes, so the numbers shown are those current at the last recomposition.
 */
@Composable
fun SettingsStatisticsOnlineView(appViewModel: AppViewModel, settingsViewModel: SettingsViewModel)
{
    // The context is read here, in composable scope, because it is needed further down to load the
    // reset button's drawable.
    val context = LocalContext.current

    // The vertical scroll lets the column scroll when the rows and the button are taller than the
    // screen. Without it, the lower rows would be cut off on small screens.
    Column(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {

        // SpaceBetween pushes the label to the start edge and the value to the end edge. Every
        // padding value passes through DimensionUtils.dp before it becomes dp, and the font size
        // does the same before it becomes sp, so all rows scale the same way.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DimensionUtils.dp(16).dp, top = DimensionUtils.dp(20).dp, end = DimensionUtils.dp(16).dp, bottom = DimensionUtils.dp(20).dp),
            horizontalArrangement =  Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.STATS_NB_GAMES), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
            // If the statistic is a floating-point number, toInt drops the fraction toward zero
            // before it is shown. For example, 12.7 is displayed as 12.
            Text(settingsViewModel.gamesPlayed().value.toInt().toString(), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
        }
        // Unlike the padding, the divider is a fixed 1.dp that is not scaled. It is black at 30%
        // alpha, so it darkens whatever background lies behind it.
        Divider(color = Color.Black.copy(alpha = 0.3f), thickness = 1.dp)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DimensionUtils.dp(16).dp, top = DimensionUtils.dp(20).dp, end = DimensionUtils.dp(16).dp, bottom = DimensionUtils.dp(20).dp),
            horizontalArrangement =  Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.STATS_NB_GAMES_WON), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
            // Unlike the other rows, this value is converted to Float before Int. The text shown
            // is still a whole number with the fraction dropped.
            Text(settingsViewModel.gamesWon().value.toFloat().toInt().toString(), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
        }
        Divider(color = Color.Black.copy(alpha = 0.3f), thickness = 1.dp)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DimensionUtils.dp(16).dp, top = DimensionUtils.dp(20).dp, end = DimensionUtils.dp(16).dp, bottom = DimensionUtils.dp(20).dp),
            horizontalArrangement =  Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.STATS_NB_DEALS), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
            // The number of deals played is displayed as a whole number, in the same way as the
            // games count above.
            Text(settingsViewModel.dealsPlayed().value.toInt().toString(), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
        }
        Divider(color = Color.Black.copy(alpha = 0.3f), thickness = 1.dp)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DimensionUtils.dp(16).dp, top = DimensionUtils.dp(20).dp, end = DimensionUtils.dp(16).dp, bottom = DimensionUtils.dp(20).dp),
            horizontalArrangement =  Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.STATS_NB_CAPOT), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
            // The capot count uses the same label and value styling as the rows above it.
            Text(settingsViewModel.capotCount().value.toInt().toString(), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
        }
        Divider(color = Color.Black.copy(alpha = 0.3f), thickness = 1.dp)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DimensionUtils.dp(16).dp, top = DimensionUtils.dp(20).dp, end = DimensionUtils.dp(16).dp, bottom = DimensionUtils.dp(20).dp),
            horizontalArrangement =  Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.STATS_NB_GENERALE), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
            // The generale count uses the same label and value styling as the rows above it.
            Text(settingsViewModel.generaleCount().value.toInt().toString(), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
        }
        Divider(color = Color.Black.copy(alpha = 0.3f), thickness = 1.dp)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DimensionUtils.dp(16).dp, top = DimensionUtils.dp(20).dp, end = DimensionUtils.dp(16).dp, bottom = DimensionUtils.dp(20).dp),
            horizontalArrangement =  Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.STATS_SCORE_AV), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
            // The average is truncated, not rounded, so 85.9 is shown as 85 and -2.5 as -2.
            Text(settingsViewModel.averageScore().value.toInt().toString(), color = Color.White, fontSize = DimensionUtils.dp(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
        }

        // No divider follows the average-score row. The button row comes straight after it, with
        // an unscaled 15.dp bottom padding, and it centres its single child horizontally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 15.dp),
            horizontalArrangement =  Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {

            // fillMaxWidth(0.5f) makes the tappable area half the row's width, and the whole Box
            // responds to clicks, not just the text.
            Box(contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .clickable {
                        // The click sound plays, then the statistics are reset, on every tap.
                        SoundPlayer.getInstance().playButton()
                        // There is no confirmation step before this call, so a single tap clears
                        // the statistics at once.
                        settingsViewModel.resetStatistics(online = true)
                    }) {

                // The drawable is fetched through ContextCompat on each recomposition and then
                // wrapped by rememberDrawablePainter. With ContentScale.Fit, the image scales
                // inside the Box without cropping. Its contentDescription is null, so
                // accessibility services treat it as decoration, and the text label carries the
                // meaning.
                Image(
                    painter = rememberDrawablePainter(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.options_selected
                        )
                    ),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxSize()

                )
                // The label is declared after the Image, so it is drawn on top of it, centred on
                // the button.
                Text(
                    stringResource(R.string.STAT_RESET),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = DimensionUtils.dp(17).sp,
                    fontFamily = FontFamily(Font(R.font.genovast)),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
