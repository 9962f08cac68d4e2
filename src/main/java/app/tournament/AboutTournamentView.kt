/*
 * Draws the tournament info popup as a Compose overlay. A box sized as a fraction of the available
 * space is centred, and the background, the motif, a close button and the title are stacked inside
 * it in drawing order. Sizes, offsets and font sizes scale with DimensionUtils.scaleFactor, and
 * tablets get a shorter box. Tapping the close image calls clearOverlay() on the view model, and
 * the screen view is reported to ScreenTracker when the composable enters composition.
 */
package app.tournament

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.ui.AppViewModel
import app.core.ScreenTracker
import app.images.ScreenSizeChecker
import app.ui.units.DimensionUtils
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

@Composable
fun AboutTournamentView(appViewModel: AppViewModel) {
    // remember has no key, so the scale factor read on the first composition stays in use for as
    // long as this composable remains in the composition.
    val scale = remember { DimensionUtils.scaleFactor }
    val context: Context = LocalContext.current
    val cfg = LocalConfiguration.current
    // The tablet check also runs only once, on the first configuration, so later configuration
    // changes do not update it while the view stays composed.
    val isLargeScreen = remember { ScreenSizeChecker.isTablet(cfg) }

    // A constant key makes the effect run once each time the view enters composition, not on every
    // recomposition.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("about_tournament_view", "AboutTournamentView")
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        run {
            val width: Dp = this@BoxWithConstraints.maxWidth * 0.6f
            // Tablets use 70% of the height and other devices 80%; with a maxHeight of 600dp, for
            // example, the box is 420dp or 480dp tall.
            val height: Dp = this@BoxWithConstraints.maxHeight * (if (isLargeScreen) 0.7f else 0.8f)
            // align comes from the BoxWithConstraints scope and centres the popup in the
            // full-screen area.
            val maxSize = Modifier.size(width, height).align(Alignment.Center)
            val boxAlignment = Alignment.TopStart

            // Box children are drawn in declaration order, so each later child is painted over the
            // earlier ones.
            Box(modifier = maxSize, contentAlignment = boxAlignment) {
                // Background + Motif
                Image(
                    painter = rememberDrawablePainter(drawable = ContextCompat.getDrawable(context, R.drawable.popup_back)),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
                // The motif is stretched over the same bounds as the background, so the two line
                // up.
                Image(
                    painter = painterResource(id = R.drawable.popup_motif),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
                // Close button
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The close image is shifted 17dp right and 5×scale dp up; with a scale of 2,
                    // for example, it sits 10dp above the top edge of the box.
                    Image(
                        painter = painterResource(id = R.drawable.close_button),
                        contentDescription = null,
                        modifier = Modifier
                            .offset(17.dp, (-5 * scale).dp)
                            .clickable { appViewModel.clearOverlay() })
                }

                // Title
                Column(
                    modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This top gap uses DimensionUtils.scaled(16), while the bottom spacer
                    // multiplies 16 by the remembered scale.
                    Spacer(modifier = Modifier.height(DimensionUtils.scaled(16).dp))

                    // The font size follows the scale factor, so a scale of 1.5 gives 22.5sp.
                    Text(
                        text = stringResource(id = R.string.TOURNAMENT_INFO),
                        color = Color.White,
                        fontSize = (15 * scale).sp,
                        fontFamily = FontFamily(Font(R.font.genovast)),
                        modifier = Modifier.padding(10.dp),
                        textAlign = TextAlign.Center
                    )

                    // This spacer is the last child of the column, which fills the popup from the
                    // top, so the title stays near the top edge.
                    Spacer(modifier = Modifier.height((16 * scale).dp))
                }
            }
        }
    }
}
