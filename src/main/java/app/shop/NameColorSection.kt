/*
 * Lays out the shop's theme items as a grid of maxVisible cells per row, with the cell size worked
 * out from the width available. Each cell draws the current player's username in the colour
 * PlayerColors maps from the item id, over a background with a price bar at the bottom. Tapping an
 * item not yet owned plays the button sound and passes the item to viewModel.selectItem. Owned
 * cells take no taps and show the name faded, with an empty price bar.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.SoundPlayer
import app.images.PlayerColors
import app.ui.AppViewModel
import app.ui.units.DimensionUtils.dpToPx as scaled
import com.velteno.ixdaza.R
import kotlin.math.ceil

/**
 * Name colour grid of the Player tab: each cell writes the player's name in the colour it sells;
 * a colour not owned yet shows its price and asks to buy on tap.
 */
@Composable
fun NameColorSection(appViewModel: AppViewModel, viewModel: ShopViewModel) {
    // The state's value is read during composition, so the grid recomposes when the item list
    // changes.
    val items = viewModel.getThemeItems().value
    // Cells per row. It must be positive, because both the cell width and the row count divide by
    // it.
    val perRow = viewModel.maxVisible
    // With no player loaded, the cells show an empty name.
    val name = appViewModel.player.value?.username ?: ""

    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // Sixteen dp gaps, one more than the number of cells, are taken from the width, and the
        // rest is shared evenly. For example, maxWidth 400dp with perRow 4 gives (400 - 80) / 4 =
        // 80dp per cell.
        val itemWidth = (maxWidth - 16.dp * (perRow + 1)) / perRow
        // Cells are 16% taller than they are wide, so an 80dp cell is 92.8dp tall.
        val itemHeight = itemWidth * 1.16f
        Column(Modifier.padding(start = 16.dp, top = scaled(16).dp, end = 16.dp)) {
            // Rounds up so a partial last row is still drawn: 10 items at 4 per row gives
            // ceil(2.5) = 3 rows.
            for (row in 0 until ceil(items.size.toDouble() / perRow).toInt()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The end is clamped to items.size so the last row stops at the final item.
                    // With 10 items at 4 per row, row 2 covers only indices 8 and 9.
                    for (i in row * perRow until minOf(items.size, (row + 1) * perRow)) {
                        val item = items[i]
                        Box(
                            Modifier
                                .size(itemWidth, itemHeight)
                                .then(
                                    if (!item.isBought) Modifier.clickable {
                                        SoundPlayer.getInstance().playButton()
                                        viewModel.selectItem(item)
                                    } else Modifier
                                )
                        ) {
                            Image(
                                painter = painterResource(R.drawable.inapp_back_small),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.FillBounds
                            )
                            // Raised by a tenth of the cell height to sit above the price bar, and
                            // drawn at half opacity once the item is owned.
                            Text(
                                text = name,
                                color = PlayerColors.toColor(item.id),
                                maxLines = 1,
                                textAlign = TextAlign.Center,
                                fontSize = scaled(12).sp,
                                fontFamily = FontFamily(Font(R.font.genovast)),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.Center)
                                    .offset(y = -(itemHeight * 0.1f))
                                    .then(if (item.isBought) Modifier.alpha(0.5f) else Modifier)
                            )
                            // The bar's height follows the cell width (a quarter of it), not the
                            // cell height.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(itemWidth * 0.25f)
                                    .align(Alignment.BottomCenter)
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.price_bar_small),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.FillBounds
                                )
                                // The bar image is drawn in every cell, but the price and coin
                                // appear only for items not yet bought.
                                if (!item.isBought) {
                                    Row(
                                        Modifier.fillMaxWidth().align(Alignment.Center),
                                        horizontalArrangement = Arrangement.Center,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = item.price.toString(),
                                            color = Color.White,
                                            fontSize = scaled(14).sp,
                                            fontFamily = FontFamily(Font(R.font.genovast))
                                        )
                                        Spacer(Modifier.width(scaled(4).dp))
                                        Image(
                                            painter = painterResource(R.drawable.coin_1),
                                            contentDescription = null,
                                            modifier = Modifier.size(scaled(20).dp)
                                        )
                                    }
                                }
                            }
                        }
                        // A gap follows each cell, the last one in a row included.
                        Spacer(Modifier.width(16.dp))
                    }
                }
                // Vertical gap between rows, scaled like the other sizes here.
                Spacer(Modifier.height(scaled(8).dp))
            }
        }
    }
}
