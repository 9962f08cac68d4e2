/*
 * Builds the General shop tab: a title banner pinned to the top, and a scrolling column below it
 * with the coin section above the ad section. The banner's width comes from the pixel width of the
 * decoded title bitmap, so the bar behind it stretches to the title plus a margin. Tablets get
 * different margins, offsets and top padding.
 */
package app.shop

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.ui.AppViewModel
import app.ui.units.DimensionUtils
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

/**
 * General tab: the coin packs, then the ad removals, under the shop's title bar.
 */
@Composable
fun ShopGeneralView(appViewModel: AppViewModel, viewModel: ShopViewModel) {
    val context = LocalContext.current
    // Decoded only to read its pixel width; the title image on screen is drawn from the resource
    // further down. remember keeps the bitmap across recompositions.
    val title = remember { BitmapFactory.decodeResource(context.resources, ImageResources.shopTitle) }
    val configuration = LocalConfiguration.current
    // Computed once and kept across recompositions, since remember has no keys.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }

    Box(Modifier.fillMaxSize()) {
        // Banner width is the title width in dp plus 30dp on tablets or 40dp otherwise. The
        // negative y offset lifts the banner above the top edge of the tab.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .width((DimensionUtils.pxToDp(title.width) + if (isTablet) 30 else 40).dp)
                .offset(y = (if (isTablet) -18 else -13).dp)
        ) {
            Image(
                rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_bar)),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                contentScale = ContentScale.FillBounds
            )
            // Drawn after the bar, so it sits on top of it, and placed 3dp below the centre.
            Image(
                painterResource(id = ImageResources.shopTitle),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).offset(y = 3.dp),
                contentScale = ContentScale.FillBounds
            )
        }
        // The top padding keeps the start of the scrolled content below the banner: 80dp on
        // tablets, 50dp otherwise.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = (if (isTablet) 80 else 50).dp, bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ShopViewCoins(appViewModel, viewModel)
            Spacer(Modifier.height(DimensionUtils.scale(20).dp))
            ShopViewAds(appViewModel, viewModel)
        }
    }
}
