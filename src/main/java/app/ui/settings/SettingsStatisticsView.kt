/*
 * Builds the statistics screen of the settings: a title bar made of a stretched bar image with the
 * statistics title image centered on it, and below it a two-item segmented control that switches
 * between the local and the online statistics views. Both child views receive the same two view
 * models.
 */
package app.ui.settings

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.ui.units.DimensionUtils
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.settings.SettingsViewModel
import app.ui.AppViewModel
import app.ui.segmented.SegmentedView
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

@Composable
fun SettingsStatisticsView(appViewModel: AppViewModel, settingsViewModel: SettingsViewModel) {
	// Read once and kept across recompositions; it scales the spacer above the segmented control,
	// so a scaleFactor of 1.5 gives a 24 dp gap.
	val dpi = remember {
		DimensionUtils.scaleFactor
	}

	// Starts at 0 so the local view shows first, and goes back to 0 whenever this screen leaves
	// and re-enters composition.
	val selectedTab = remember { mutableStateOf(0) }

	val context = LocalContext.current
	// Decoded once only to read its pixel width, which sets the title bar width; the same resource
	// is drawn again below through painterResource.
	val background = remember {
		BitmapFactory.decodeResource(context.resources, ImageResources.statisticsTitleImage())
	}

	// Games played since the settings were last opened show too.
	LaunchedEffect(true) { settingsViewModel.loadStatistics() }

	val configuration = LocalConfiguration.current
	// Holds the result of ScreenSizeChecker.isTablet, taken once at first composition; when true
	// the bar is 30 dp wider than the title image and raised 18 dp, and the content starts 80 dp
	// down, otherwise 60 dp wider, raised 13 dp, and 30 dp down.
	val isSmallPhoneResolution = remember {
		ScreenSizeChecker.isTablet(configuration)
	}

	Box(
		modifier = Modifier.fillMaxSize()
	) {
		// Title bar sized after the title image, with the image centered on it
		Box(
			modifier = Modifier
				.align(Alignment.TopCenter)
				.width((DimensionUtils.pxToDp(background.width) + (if (isSmallPhoneResolution) 30 else 60)).dp)
				.offset(y = (if (isSmallPhoneResolution) -18 else -13).dp)
		) {
			Image(
				painter = rememberDrawablePainter(
					ContextCompat.getDrawable(
						context,
						R.drawable.popup_title_bar
					)
				),
				contentDescription = null,
				modifier = Modifier
					.fillMaxWidth()
					.align(Alignment.Center),
				contentScale = ContentScale.FillBounds
			)

			// With no size modifier the title image keeps its intrinsic size, centered on the bar
			// and nudged 3 dp down.
			Image(
				painter = painterResource(ImageResources.statisticsTitleImage()),
				contentDescription = null,
				modifier = Modifier
					.align(Alignment.Center)
					.offset(y = 3.dp),
				contentScale = ContentScale.FillBounds
			)
		}

		Column(
			modifier = Modifier
				.fillMaxSize()
				.padding(top = (if (isSmallPhoneResolution) 80f else 30f).dp),
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			Spacer(modifier = Modifier.height((16f * dpi).dp))

			SegmentedView(
				items = listOf(
					stringResource(R.string.STATS_QUICK),
					stringResource(R.string.STATS_MULTIPLAYER)
				),
				height = 180,
				selectedIndex = selectedTab.value
			) {
				selectedTab.value = it
			}

			// Index 0 shows local statistics; any other index shows the online view.
			if (selectedTab.value == 0) {
				SettingsStatisticsLocalView(appViewModel = appViewModel, settingsViewModel = settingsViewModel)
			} else {
				SettingsStatisticsOnlineView(appViewModel = appViewModel, settingsViewModel = settingsViewModel)
			}
		}
	}
}
