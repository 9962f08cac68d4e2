/*
 * Draws the shop screen in Compose: a title bar pinned to the top centre, then a scrolling column
 * holding a labelled reaction section whose content comes from ShopViewReaction. Both view models
 * are only passed on to that section, and this composable reads no state from them itself. Sizes
 * come from DimensionUtils scaling and from the tablet check, which chooses between two fixed sets
 * of offsets and paddings.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.ui.units.DimensionUtils.dpToPx as scaledSize
import app.ui.units.DimensionUtils
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.ui.AppViewModel
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

@Composable
fun ShopGameView(appViewModel: AppViewModel, viewModel: ShopViewModel) {
    // remember has no key, so scaleFactor is read once at first composition, and later changes to
    // it do not reach this screen until it is composed anew.
    val scale = remember {
        DimensionUtils.scaleFactor
    }

    val context = LocalContext.current

    // Decoded only to size the title bar after the title image's width
    val bitmapBack = remember {
        BitmapFactory.decodeResource(context.resources, ImageResources.shopTitle)
    }
    val configuration = LocalConfiguration.current
    // isTablet is likewise computed once from the configuration seen at first composition, and it
    // is not recomputed if that configuration changes within the same composition.
    val isTablet = remember {
        ScreenSizeChecker.isTablet(configuration)
    }

    Box(Modifier.fillMaxSize()) {
        // The bar width is the title bitmap's width through pxToDp plus a margin of 30 dp on
        // tablets or 40 dp otherwise, so if pxToDp gives 200, a phone gets 240 dp. The negative y
        // offset lifts the bar 18 or 13 dp above the top edge.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .width((DimensionUtils.pxToDp(bitmapBack.width) + if (isTablet) 30 else 40).dp)
                .offset(y = (if (isTablet) -18 else -13).dp)
        ) {
            // The bar background is drawn first and stretched with FillBounds to the box width
            // computed above, so the title image paints over it.
            Image(
                rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_bar)),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                contentScale = ContentScale.FillBounds
            )
            // The title image keeps its own size, centred in the bar and pushed 3 dp down.
            Image(
                painterResource(id = ImageResources.shopTitle),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 3.dp),
                contentScale = ContentScale.FillBounds
            )
        }
        // The top padding of 80 or 50 dp keeps the content clear of the title bar above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = (if (isTablet) 80 else 50).dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only this inner column scrolls, while the outer padding stays fixed on screen.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = (20 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The section label is scaledSize(130) dp wide and shifted right by
                    // pxToDp(18).
                    Box(
                        Modifier
                            .width(scaledSize(130).dp)
                            .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        // The text sits at the label's start edge with scaled padding, and its
                        // font size goes through the same scaledSize call as the widths.
                        Text(
                            stringResource(id = R.string.SHOP_REACTION_SECTION),
                            modifier = Modifier
                                .padding(start = scaledSize(16).dp)
                                .align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaledSize(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)),
                        )
                    }
                    Spacer(Modifier.height(scaledSize(8).dp))
                    // The reaction section gets both view models unchanged and sits below the
                    // label after a scaled 8 dp gap.
                    ShopViewReaction(appViewModel, viewModel)
                }
            }
        }
    }
}
