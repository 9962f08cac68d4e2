/*
 * Draws the About popup centred on screen, inside a box sized to 60% of the width and 70% of the
 * height. The box layers a background image, a motif image, a close button at the top right and a
 * centred column of text. The close button clears the overlay through AppViewModel, and the screen
 * is logged once each time the view enters composition. Offsets and font size scale with
 * DimensionUtils.scaleFactor.
 */
package app.ui.about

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.core.ScreenTracker
import app.ui.units.dpToPx
import app.ui.units.DimensionUtils
import app.images.ScreenSizeChecker
import app.ui.AppViewModel

@Composable
fun AboutView(appViewModel: AppViewModel) {

	// The scale is captured once per entry into composition, so a later change to scaleFactor only
	// shows after the view is recomposed from scratch.
	val scale = remember { DimensionUtils.scaleFactor }

	val context = LocalContext.current

	val configuration = LocalConfiguration.current

	val large = remember {
		ScreenSizeChecker.isTablet(configuration)
	}

	// Because the key is constant, tracking runs once per entry into composition and not on every
	// recomposition.
	LaunchedEffect(true) {
		ScreenTracker.trackScreen("about_view", "AboutView")
	}

	BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
		// On a 1000 by 600 dp screen, for example, the popup is 600 by 420 dp.
		Box(
			modifier = Modifier.size((maxWidth.value * 0.6).dp, (maxHeight.value * 0.7).dp).align(Alignment.Center)
		) {

			// The background comes from a drawable through rememberDrawablePainter, and the motif
			// is drawn over it. Both fill the box, with Fit keeping their aspect ratio.
			Image(rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
			Image(painterResource(R.drawable.popup_motif), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)

			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.End,
				verticalAlignment = Alignment.CenterVertically
			) {
				// The offset pushes the button 17 dp to the right, past the box edge, and up by 5
				// times scale dp, so a scale of 2 lifts it 10 dp.
				Image(
					painterResource(id = R.drawable.close_button),
					contentDescription = null,
					modifier = Modifier.offset(17.dp, y = (-5 * scale).dp).clickable { appViewModel.clearOverlay() }
				)
			}

			Column(
				modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp),
				verticalArrangement = Arrangement.Center,
				horizontalAlignment = Alignment.CenterHorizontally
			) {

				Spacer(
					modifier = Modifier.height(16.dpToPx().dp)
				)

				// The literal "3.0.14" fills the format argument of ABOUT_CONTENT, so the shown
				// version only changes when this code changes.
				Text(
					text = stringResource(
						id = R.string.ABOUT_CONTENT,
						"3.0.14"
					),
					color = Color.White,
					fontSize = (17 * scale).sp,
					fontFamily = FontFamily(Font(R.font.genovast)),
					textAlign = TextAlign.Center
				)

				// The bottom spacer scales with the screen, so the text stays centred below the
				// top spacer.
				Spacer(
					modifier = Modifier.height((16 * scale).dp)
				)
			}
		}
	}
}
