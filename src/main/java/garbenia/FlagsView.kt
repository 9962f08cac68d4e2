/*
 * Lays out the profile's flags as a vertically scrolling grid: the flag list from ProfileViewModel
 * is cut into rows of columnsCount() tiles, and each tile's size is worked out from the width
 * BoxWithConstraints reports. Each tile stacks a background, a circle, an optional yellow
 * highlight and the flag icon, plus a price bar that shows a price only for flags not yet bought.
 * A tap plays the button sound, then launches a coroutine that either selects an owned flag or
 * calls buyFlag for an unowned one. Dimming and highlighting come from isBought and
 * isFlagSelected, read each time the grid composes.
 */
package garbenia

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.SoundPlayer
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.ui.AppViewModel
import app.ui.profile.ProfileViewModel
import app.ui.units.DimensionUtils
import com.velteno.ixdaza.R
import kotlin.math.ceil
import kotlinx.coroutines.launch

@Composable
fun FlagsView(appViewModel: AppViewModel, viewModel: ProfileViewModel) {
    // The scope belongs to this composition, so select and buy coroutines launched from taps are
    // cancelled once FlagsView leaves composition.
    val scope = rememberCoroutineScope()

    val configuration = LocalConfiguration.current
    // remember has no key, so isTablet is computed on the first composition only and is not
    // recomputed if configuration changes while this call stays composed.
    val isTablet = remember {
        ScreenSizeChecker.isTablet(configuration)
    }
    // Plain Int used later as dp for the outer column's start, top and end padding.
    val padding = when (isTablet) {
        true -> 30
        else -> 20
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(top = if (isTablet) 80.dp else 35.dp)) {

        // Doubled because the padding is applied on both the start and the end, and the result is
        // taken off maxWidth's dp value.
        val paddingPx = padding * 2
        val width: Float = maxWidth.value - paddingPx
        val totalItems: Int = viewModel.flags().value.count()
        // Rounds up so a final partial row still gets drawn; for example 10 flags in 3 columns
        // give ceil(3.33) = 4 rows, the last holding one tile, and an empty list gives zero rows.
        val rowCount: Int = ceil(totalItems.toDouble() / viewModel.columnsCount().toDouble()).toInt()
        val itemHorizontalSpacing = DimensionUtils.dpToPx(16)
        // Each row holds columnsCount() tiles and columnsCount() + 1 gaps: the row's start padding
        // plus one trailing Spacer per tile. For example, with width 360, 3 columns and a spacing
        // of 16, this gives (360 - 4 * 16) / 3 ≈ 98.7 per tile.
        val itemsWidth = (width - ((viewModel.columnsCount() + 1) * itemHorizontalSpacing)) / viewModel.columnsCount()
        var imageWidth = (itemsWidth.toDouble())
        // Same 1.16 height-to-width ratio as the tile Box below; imageWidth sets the circle,
        // highlight, icon and price bar sizes, and imageHeight sets the upward icon offset.
        var imageHeight = (itemsWidth.toDouble() * 1.16)

        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = padding.dp, top = padding.dp, end = padding.dp)
        ) {
            Column(modifier = Modifier) {
                for (row in 0 until rowCount) {
                    // Inclusive index range for this row; with 3 columns, row 1 covers indices
                    // 3..5.
                    val start = viewModel.columnsCount() * row
                    val end = start + (viewModel.columnsCount() - 1)

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = itemHorizontalSpacing.dp),
                        horizontalArrangement = Arrangement.Start
                    ){
                        for (index in start..end) {

                            // Stops the last, partial row at the end of the list so indexing never
                            // runs past it.
                            if(index >= viewModel.flags().value.count()) {
                                break
                            }

                            val product = viewModel.flags().value[index]
                            // "Available" here means already bought; this picks both the tap
                            // action and whether a price is shown.
                            val isAvailable = product.isBought
                            val isActive = viewModel.isFlagSelected(product.id)

                            // The selected flag is fully opaque, bought but unselected flags are
                            // dimmed to half, and unbought flags stay fully opaque so their price
                            // reads clearly.
                            val alphaValue = when(isActive) {
                                true -> 1.0f
                                false -> if (isAvailable) 0.5f else 1.0f
                            }

                            Box(modifier = Modifier
                                .size(width = itemsWidth.dp, height = (itemsWidth.toDouble() * 1.16).toDouble().dp)
                                .alpha(alphaValue)
                                .clickable {
                                    // The sound plays at once on the click, before the coroutine
                                    // starts.
                                    SoundPlayer.getInstance().playButton()
                                    scope.launch {
                                        // isAvailable is the value captured when this tile was
                                        // composed, while the flag itself is read again from the
                                        // list by index when the coroutine runs.
                                        when (isAvailable) {
                                            true ->  viewModel.selectFlag(viewModel.flags().value[index], false)
                                            else ->   viewModel.buyFlag(viewModel.flags().value[index])
                                        }
                                    }
                                }) {

                                // Resource id looked up from the lowercased product id; a negative
                                // result means no drawable and skips both the highlight and the
                                // icon below.
                                val icon = ImageResources.flagRes(product.id.lowercase(), LocalContext.current)

                                //Background
                                Image(
                                    painter = painterResource(id = R.drawable.inapp_back_small),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .fillMaxSize(),
                                    contentScale = ContentScale.Fit
                                )

                                // Circle and flag icon are lifted by a tenth of the item height
                                val iconOffset = (imageHeight * 0.1).toFloat()
                                // Sizes scale with imageWidth at 0.8 for the circle, 0.7 for the
                                // highlight and 0.62 for the icon, so with imageWidth 100 they are
                                // 80, 70 and 62 dp. All are centred with the same offset, so they
                                // stay concentric.
                                val circleSize = (0.8 * imageWidth).toFloat()

                                Image(
                                    painter = painterResource(id = R.drawable.shop_circle),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .width(circleSize.dp)
                                        .height(circleSize.dp)
                                        .offset(y = -iconOffset.dp),
                                    contentScale = ContentScale.Fit
                                )

                                //Icon
                                when (icon >= 0) {
                                    // Without a valid icon a selected tile gets no highlight, and
                                    // only its full alpha marks it as selected.
                                    true -> {
                                        when(isActive){
                                            true -> {
                                                val highlightSize = (0.7 * imageWidth).toFloat()
                                                // Drawn before the icon because later Box children
                                                // paint on top, which keeps the flag above the
                                                // yellow disc.
                                                Box(
                                                    modifier = Modifier
                                                        .align(Alignment.Center)
                                                        .width(highlightSize.dp)
                                                        .height(highlightSize.dp)
                                                        .offset(y = -iconOffset.dp)
                                                        .clip(CircleShape)
                                                        .background(Color.Yellow)
                                                )
                                            }
                                            else -> {}
                                        }

                                        val iconSize = (0.62 * imageWidth).toFloat()
                                        Image(
                                            painter = painterResource(id = icon),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .align(Alignment.Center)
                                                .width(iconSize.dp)
                                                .height(iconSize.dp)
                                                .offset(y = -iconOffset.dp)
                                        )

                                    }
                                    else -> {}
                                }


                                //Price info
                                Box(modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.BottomCenter)
                                    .height((0.25 * imageWidth).toFloat().dp)
                                ) {

                                    // The bar image is drawn on every tile, so bought tiles show
                                    // an empty bar.
                                    Image(
                                        painter = painterResource(id = R.drawable.price_bar_small),
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit
                                    )

                                    // The price and coin row appear only for flags not yet bought.
                                    when (isAvailable) {
                                        true -> {}
                                        else -> {
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .align(Alignment.Center),
                                                horizontalArrangement = Arrangement.Center,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // Shows the raw price value next to a coin image,
                                                // centred inside the bar.
                                                Text(
                                                    text = product.price.toString(),
                                                    color = Color.White,
                                                    fontSize = DimensionUtils.dpToPx(14).sp,
                                                    fontFamily = FontFamily(Font(R.font.genovast))
                                                )
                                                Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(4).dp))
                                                Image(
                                                    painter = painterResource(id = R.drawable.coin_1),
                                                    contentDescription = null,
                                                    modifier = Modifier.size(
                                                        width = (DimensionUtils.dpToPx(20)).dp,
                                                        height = DimensionUtils.dpToPx(20).dp)
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // A trailing gap after every tile, counted among the columnsCount() +
                            // 1 gaps used for itemsWidth.
                            Spacer(modifier = Modifier.width(itemHorizontalSpacing.dp))
                        }

                    }

                    // Vertical gap between rows; it is also added after the last row.
                    Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(8).dp))
                }
            }
        }
    }
}
