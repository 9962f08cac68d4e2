/*
 * Draws a horizontal row of ad-removal shop tiles from viewModel.adItems. Each tile is a clickable
 * box holding a stretched background, a centered icon, the item title and a price bar. Tile size
 * comes from the width that BoxWithConstraints measures, and the outer margin depends on whether
 * the screen counts as a tablet. A tap plays the button sound and passes the tapped item to
 * viewModel.selectItem. The list is read through adItems.value at each use, so every tile and
 * click sees the list as it is at that moment.
 */
package app.shop

import app.core.SoundPlayer
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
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
import app.ui.AppViewModel
import com.velteno.ixdaza.R
import app.ui.units.DimensionUtils.dpToPx as adjustedTextSize
import app.images.ScreenSizeChecker

/**
 * Shows the shop's ad-removal items side by side, each with its title and price.
 */
@Composable
fun ShopViewAds(
    appViewModel: AppViewModel,
    viewModel: ShopViewModel
) {

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Remember has no keys here, so the tablet check runs when this composable first enters
    // composition and the result is reused on later recompositions.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }
    // The margin is 16 on tablets and 8 otherwise, applied to both sides of the outer box.
    val badge_margin: Int = remember { if (isTablet) 16 else 8 }

    // BoxWithConstraints exposes maxWidth, the width left after the badge_margin padding, which
    // the tile size below is based on.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = badge_margin.dp, end = badge_margin.dp)
    ) {

        // Four items and their spacing share the available width
        val itemWidth = (maxWidth.value - 80) / 4
        // The 80 subtracted above is the Row's 16 + 16 side padding plus three 16 gaps between
        // four tiles. For example, a maxWidth of 400 gives 80-wide tiles, and 80 × 1.17 gives a
        // height of 93.6.
        val itemHeight = itemWidth * 1.17

        /** Arrange the List Horizontally */
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The count is read once before the loop, but the range 0..size is inclusive, so i
            // reaches size and the check below ends the loop there.
            val size = viewModel.adItems.value.size

            for (i in 0..size) {
                // Stops at the current end of the list
                if (i >= viewModel.adItems.value.size) break

                Box(modifier = Modifier
                    .size(itemWidth.dp, itemHeight.dp)
                    .clickable {
                        SoundPlayer.getInstance().playButton()
                        // Index i is used to read adItems.value again when the click happens, not
                        // when the tile is drawn.
                        viewModel.selectItem(viewModel.adItems.value[i])
                    }
                ) {

                    // FillBounds stretches the background to the tile's exact width and height,
                    // ignoring the image's aspect ratio.
                    Image(
                        painter = painterResource(id = R.drawable.inapp_back_blue),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .fillMaxSize()
                    )

                    // The icon is a square half the tile width, centered and then raised by an
                    // eighth of the tile height. An 80 × 93.6 tile gets a 40dp icon moved up about
                    // 11.7dp.
                    Image(
                        painter = painterResource(id = R.drawable.no_ads),
                        contentDescription = null,
                        modifier = Modifier
                            .size((itemWidth / 2).dp, (itemWidth / 2).dp)
                            .align(Alignment.Center)
                            .offset(y = -(0.125 * itemHeight).dp)
                    )

                    // This column sits at the bottom of the tile, with the title above the price
                    // bar.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                    ) {

                        // The font size is adjustedTextSize(14) rather than a fixed sp value.
                        Text(
                            text = viewModel.getItemTitle(viewModel.adItems.value[i]),
                            modifier = Modifier
                                .fillMaxWidth(),
                            textAlign = TextAlign.Center,
                            color = Color.White,
                            fontFamily = FontFamily(Font(R.font.genovast)),
                            fontSize = adjustedTextSize(14).sp
                        )

                        ///Add a price bar
                        ///Purchase Amount is Added here
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height((itemWidth * 0.25).dp)
                        ) {

                            // The bar is a quarter of the tile width tall, 20dp for an 80-wide
                            // tile, and its image is stretched to fill it.
                            Image(
                                painter = painterResource(id = R.drawable.price_bar_yellow),
                                contentDescription = null,
                                contentScale = ContentScale.FillBounds,
                                modifier = Modifier
                                    .fillMaxSize()
                            )

                            // The FREE check tests the item's own price field, but any other case
                            // shows the price text from the item's details instead.
                            Text(
                                if (viewModel.adItems.value[i].price == 0) stringResource(
                                    id = R.string.FREE
                                ) else "${viewModel.adItems.value[i].details?.price}",
                                modifier = Modifier
                                    .align(Alignment.Center),
                                textAlign = TextAlign.Center,
                                color = Color.Black,
                                fontFamily = FontFamily(Font(R.font.genovast)),
                                fontSize = adjustedTextSize(14).sp
                            )
                        }
                    }
                }
            }
        }
    }
}
