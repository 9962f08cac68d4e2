/*
 * Draws the avatar shop as a grid of cards, taking items from shopViewModel.pieceItems and placing
 * up to maxVisible of them in each row. The width left after horizontal padding sets the card
 * size, and the row count comes from a ceiling division of the item count. Each card stacks a
 * stretched background, a framed avatar and a price bar. Bought items are dimmed, cannot be
 * clicked and show no price. Tapping an unbought card plays the button sound, then calls
 * shopViewModel.selectItem inside a coroutine.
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
import app.ui.units.DimensionUtils.dpToPx as scaledSize
import kotlin.math.ceil
import kotlinx.coroutines.launch
import app.core.SoundPlayer
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.ui.AppViewModel

@Composable
fun ShopViewAvatar(
    appViewModel: AppViewModel,
    shopViewModel: ShopViewModel,
) {
    // Tied to this composable's lifetime, so a selectItem call started from a click is cancelled
    // when the shop leaves composition.
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current

    // Calcul de la taille en fonction de l'écran
    val isTablet = remember {
        ScreenSizeChecker.isTablet(configuration)
    }

    // Horizontal outer padding in dp: 16 on tablets and 8 otherwise. It is applied before
    // BoxWithConstraints measures, so maxWidth below already excludes it.
    val space = remember {
        if (isTablet) 16 else 8
    }



            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = space.dp, end = space.dp)
            ) {
                // A plain Float in dp units. All later sizes are derived from it and turned back
                // into Dp with .dp.
                val width = this.maxWidth.value

                val pieceItemLength = shopViewModel.pieceItems.value.size
                // The number of rows is rounded up, so a partial last row still gets drawn. For
                // example, 7 items with maxVisible 3 gives ceil(2.33) = 3 rows, and an empty list
                // gives 0 rows, so nothing is rendered.
                val line = ceil(pieceItemLength.toDouble() / shopViewModel.maxVisible.toDouble())
                // Each row holds maxVisible items separated by 16dp gaps
                val elementSize = (width - (shopViewModel.maxVisible + 1) * 16) / shopViewModel.maxVisible
                // Cards are 16% taller than they are wide. For example, a width of 360 with
                // maxVisible 3 gives elementSize (360 - 64) / 3 ≈ 98.7 and a height of about
                // 114.5.
                val imageHeight = elementSize * 1.16


                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                ) {
                    Column(
                        modifier = Modifier
                            .padding(start = 16.dp, top = scaledSize(16).dp, end = 16.dp)
                    ) {
                        // This runs once per computed row, because (0 until n).count() is just n.
                        repeat((0 until line.toInt()).count()) {
                            // start and end are inclusive list indices for this row. Row 1 with
                            // maxVisible 3 covers indices 3 to 5.
                            val start = shopViewModel.maxVisible * it
                            val end = start + shopViewModel.maxVisible - 1

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                if (start <= end) {
                                    // The loop bound is the list size, so the last row stops early
                                    // when items run out. For 7 items in row 2 (start 6, end 8),
                                    // only index 6 is drawn. The break at end caps the full rows.
                                    for (i in start until shopViewModel.pieceItems.value.size) {
                                        val item = shopViewModel.pieceItems.value[i]

                                        // This single flag decides three things: whether the card
                                        // is clickable, whether the avatar is dimmed, and whether
                                        // the price is shown.
                                        val isBought = item.isBought

                                        Box(
                                            modifier = Modifier
                                                .size(elementSize.dp, imageHeight.dp)
                                                .then(
                                                    if (!isBought)
                                                        Modifier.clickable(
                                                            onClick = {
                                                                SoundPlayer.getInstance().playButton()
                                                                scope.launch {
                                                                    // The item is looked up by index when the click
                                                                    // happens, not taken from the item captured during
                                                                    // composition. If the list changes first, the item
                                                                    // now at index i is the one selected.
                                                                    shopViewModel.selectItem(shopViewModel.pieceItems.value[i])
                                                                }
                                                            }
                                                        )
                                                    else Modifier
                                                ),
                                        ) {
                                            // The background is stretched with FillBounds to the
                                            // card's full width and height, whatever the
                                            // drawable's aspect ratio.
                                            Image(
                                                painter = painterResource(R.drawable.inapp_back_small),
                                                contentDescription = null,
                                                modifier = Modifier
                                                    .align(Alignment.Center)
                                                    .fillMaxSize(),
                                                contentScale = ContentScale.FillBounds
                                            )

                                            // The avatar square is about 77% of the card width,
                                            // for example 98.7 / 1.3 ≈ 75.9. It is shifted up by
                                            // 10% of the card height (about 11.4) so that it
                                            // clears the price bar at the bottom.
                                            val avatarSize = elementSize / 1.3
                                            Box(
                                                modifier = Modifier
                                                    .size(avatarSize.dp, avatarSize.dp)
                                                    .align(Alignment.Center)
                                                    .offset(y = -(imageHeight * 0.1).dp)
                                                    .then(if (isBought) Modifier.alpha(0.5f) else Modifier)
                                            ) {
                                                // The circle frame fills the avatar box. The avatar
                                                // image is declared after it, so it is drawn on top
                                                // at 79% of the frame's size.
                                                Image(
                                                    painter = painterResource(R.drawable.profil_circle_1),
                                                    contentDescription = null,
                                                    modifier = Modifier
                                                        .fillMaxSize()
                                                        .align(Alignment.CenterStart)
                                                )
                                                // The drawable id is resolved from the item id and
                                                // the current context through
                                                // ImageResources.avatarRes.
                                                Image(
                                                    painter = painterResource(id = ImageResources.avatarRes(item.id, LocalContext.current)),
                                                    contentDescription = null,
                                                    modifier = Modifier
                                                        .align(Alignment.Center)
                                                        .fillMaxSize(0.79f),
                                                    contentScale = ContentScale.FillBounds
                                                )
                                            }

                                            // The price bar is anchored to the card's bottom edge,
                                            // and its height is a quarter of the card width (about
                                            // 24.7 for a width of 98.7).
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .align(Alignment.BottomCenter)
                                                    .height((0.25 * elementSize).dp)
                                            ) {
                                                Image(
                                                    painter = painterResource(R.drawable.price_bar_small),
                                                    contentDescription = null,
                                                    modifier = Modifier.fillMaxSize(),
                                                    contentScale = ContentScale.FillBounds
                                                )

                                                // For bought items only the empty bar image is
                                                // drawn, with no price and no coin.
                                                if (!isBought)
                                                    Row(
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .align(Alignment.Center),
                                                        horizontalArrangement = Arrangement.Center,
                                                        verticalAlignment = Alignment.CenterVertically
                                                    ) {
                                                        // The price text and the coin icon are sized through
                                                        // scaledSize, unlike the grid, which is sized from
                                                        // the measured width.
                                                        Text(
                                                            text = item.price.toString(),
                                                            color = Color.White,
                                                            fontSize = scaledSize(14).sp,
                                                            fontFamily = FontFamily(Font(R.font.genovast))
                                                        )

                                                        Spacer(Modifier.width(scaledSize(4).dp))

                                                        Image(
                                                            painter = painterResource(R.drawable.coin_1),
                                                            contentDescription = null,
                                                            modifier = Modifier.size(scaledSize(20).dp, scaledSize(20).dp)
                                                        )
                                                    }
                                            }
                                        }
                                        // A 16dp gap follows every card, including the last one in
                                        // a row.
                                        Spacer(modifier = Modifier.width(16.dp))

                                        // Stops after the row's last inclusive index, so a full
                                        // row holds exactly maxVisible cards.
                                        if (i == end) break
                                    }
                                }
                            }
                            // Vertical gap added after every row, including the final one.
                            Spacer(
                                modifier = Modifier.height(scaledSize(8).dp)
                            )
                        }
                    }
                }
            }
}
