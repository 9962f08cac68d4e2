/*
 * Lays out the shop's badge items as a grid of fixed-size cards whose size comes from the
 * available width. The list in viewModel.badgeItems is split into rows of viewModel.maxVisible
 * entries. Each card stacks a background image, the item's avatar and a bottom price bar. A card
 * for an item that is not bought responds to taps: it plays a button sound and launches
 * viewModel.selectItem in this composable's coroutine scope. A bought item's avatar is drawn at
 * half opacity, with no price and no click handler.
 */
package app.shop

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
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velteno.ixdaza.R
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.launch
import app.ui.units.dpToPx as scaled
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.core.SoundPlayer
import app.ui.AppViewModel

@Composable
fun ShopViewReaction(
    appViewModel: AppViewModel,
    viewModel: ShopViewModel
) {
    val coroutineScope = rememberCoroutineScope()
    val configuration   = LocalConfiguration.current
    // Because remember has no keys, the tablet check runs once and keeps its first result for as
    // long as this composable stays in composition.
    val isLargeScreen   = remember { ScreenSizeChecker.isTablet(configuration) }
    val paddingValue    = remember { if (isLargeScreen) 16 else 8 }

    // BoxWithConstraints supplies maxWidth, the width left after this side padding, and all card
    // sizes below are derived from it.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(start = paddingValue.dp, end = paddingValue.dp)) {
        val totalItems = viewModel.badgeItems.value
        val itemsPerRow = viewModel.maxVisible
        // Rounds up so a partial last row still gets drawn, e.g. 7 items with 3 per row gives
        // ceil(2.33) = 3 rows. An empty list gives 0 rows, and nothing is drawn inside the
        // columns.
        val rowCount = ceil(totalItems.size.toDouble() / itemsPerRow).toInt()
        // Counts the gaps for one row, e.g. 3 items leave 4 gaps (both outer edges plus 2
        // between). At a maxWidth of 360dp that makes each card (360 - 64) / 3 ≈ 98.7dp wide.
        val horizontalPadding = itemsPerRow + 1
        // Width left after 16dp gaps around and between the items of a row
        val itemWidth = (maxWidth - 16.dp * horizontalPadding) / itemsPerRow
        // Card height is kept as a plain Double of dp units, 1.16 times the width, e.g. 98.7 gives
        // about 114.5. It is turned back into dp where it is used.
        val itemHeight = itemWidth.value * 1.16
        Column(modifier = Modifier.align(Alignment.Center)) {
            Column(modifier = Modifier.padding(start = 16.dp, top = 16.scaled().dp, end = 16.dp, bottom = 0.dp)) {
                for (row in 0 until rowCount) {
                    val startIdx = row * itemsPerRow
                    // endIdx is the last index this row would hold if full; the loop below clamps
                    // it to the last real item.
                    val endIdx = startIdx + (itemsPerRow - 1)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // For the final partial row, e.g. 7 items with 3 per row, row 2 starts at
                        // 6 and endIdx is 8, so only index 6 is drawn.
                        for (i in startIdx..min(endIdx, totalItems.size - 1)) {
                            val badgeItem = viewModel.badgeItems.value[i]
                            val isBought = badgeItem.isBought
                            Box(
                                modifier = Modifier
                                    .size(itemWidth, itemHeight.toFloat().dp)
                                    .then(
                                        if (!isBought) {
                                            Modifier.clickable {
                                                SoundPlayer.getInstance().playButton()
                                                coroutineScope.launch {
                                                    // The click handler reads the list again at tap time
                                                    // rather than using the captured badgeItem, so it
                                                    // selects whatever item sits at index i when the tap
                                                    // happens.
                                                    viewModel.selectItem(viewModel.badgeItems.value[i])
                                                }
                                            }
                                        } else Modifier
                                    )
                            ) {
                                // The background fills the whole card and is stretched with
                                // FillBounds, so it follows the card's 1.16 height ratio.
                                Image(
                                    painter = painterResource(R.drawable.inapp_back_small),
                                    contentDescription = null,
                                    modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                                    contentScale = ContentScale.FillBounds
                                )
                                // The avatar area is a square half the card width. It is centered,
                                // then lifted by 10% of the card height so it clears the price bar
                                // at the bottom.
                                Box(
                                    modifier = Modifier
                                        .size(itemWidth / 2, itemWidth / 2)
                                        .align(Alignment.Center)
                                        .offset(y = -(itemHeight * 0.1).toFloat().dp)
                                        .then(if (isBought) Modifier.alpha(0.5f) else Modifier)
                                ) {
                                    Image(
                                        painter = painterResource(ImageResources.avatarRes(
                                            badgeItem.id,
                                            LocalContext.current
                                        )),
                                        contentDescription = null,
                                        modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                                        contentScale = ContentScale.FillBounds
                                    )
                                }
                                // The price bar spans the card width and is a quarter of the card
                                // width tall, pinned to the bottom edge.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .align(Alignment.BottomCenter)
                                        .height(itemWidth * 0.25f)
                                ) {
                                    Image(
                                        painter = painterResource(R.drawable.price_bar_small),
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.FillBounds
                                    )

                                    // Only items that are not bought show a price; a bought item
                                    // keeps the empty bar image.
                                    if (!isBought) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                                            horizontalArrangement = Arrangement.End,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text(
                                                text = "${badgeItem.price}",
                                                fontFamily = FontFamily(Font(R.font.genovast)),
                                                fontSize = 14.scaled().sp,
                                                color = Color.White
                                            )
                                            Spacer(modifier = Modifier.width(4.scaled().dp))
                                            Image(
                                                painter = painterResource(R.drawable.coin_1),
                                                contentDescription = null,
                                                modifier = Modifier.size(
                                                    20.scaled().dp
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            // Each card is followed by a 16dp spacer inside the Row, so
                            // SpaceEvenly spreads the cards and their spacers across the row
                            // together.
                            Spacer(modifier = Modifier.width(16.dp))
                        }
                    }
                    // Gap between rows, sized through scaled like the other spacing values in this
                    // layout.
                    Spacer(modifier = Modifier.height(8.scaled().dp))
                }
            }
        }
    }
}
