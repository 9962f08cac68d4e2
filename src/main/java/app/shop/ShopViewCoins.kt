/*
 * Draws a horizontal row of coin-pack tiles, one for each entry in the view model's coinItems
 * list. Tile width comes from the space left after the padding, sized so four tiles fit across,
 * and tile height follows a fixed aspect ratio. Each tile shows a stretched background, a coin
 * picture, the coin amount with a localized label, and a price bar. Tapping a tile plays the
 * button sound and then passes that tile's item to the view model's buyCoin.
 */
package app.shop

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

import com.velteno.ixdaza.R

import app.core.SoundPlayer
import app.ui.units.DimensionUtils.dpToPx as getProportionalSize
import app.images.ScreenSizeChecker
import app.ui.AppViewModel

@Composable
fun ShopViewCoins(appViewModel: AppViewModel, viewModel: ShopViewModel) {

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // remember has no keys here, so the first result is kept across recompositions and is not
    // recomputed while this composable stays in the composition.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }
    // This padding is 16 dp on each side on tablets and 8 dp on other devices.
    val horizontalPadding = remember { if (isTablet) 16 else 8 }

    // BoxWithConstraints supplies maxWidth, which is measured inside this outer padding and used
    // below to size the tiles.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding.dp, end = horizontalPadding.dp)
    ) {
        // The 80 dp is the Row's 16 dp start and end padding (32) plus three 16 dp gaps between
        // four tiles (48). For example, a maxWidth of 360 dp gives (360 - 80) / 4 = 70 dp per
        // tile.
        val commonItemSize = ((maxWidth - 80.dp) / 4)
        val shopItemAspect = 1.17
        // Height is width times 1.17, so a 70 dp tile is 81.9 dp tall. The result is a plain
        // Double and is turned back into dp where it is used.
        val shopItemHeight = (commonItemSize.value * shopItemAspect)

        // The padding and spacing here must match the 80 dp subtracted above, or four tiles no
        // longer fit the width exactly.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp),
            Arrangement.spacedBy(16.dp),
            Alignment.CenterVertically
        ) {
            // The loop walks indices rather than items because the index also chooses the coin
            // picture. An empty list draws an empty row.
            for (index in 0 until viewModel.coinItems.value.size) {
                // Inside each fixed-size box, later children draw over earlier ones. Apart from
                // the last tile, coin pictures are looked up by the name coin_N with N = index +
                // 1, so index 2 uses coin_3. The picture is half the tile width and is shifted up
                // by an eighth of the tile height, about 10.2 dp for an 81.9 dp tile.
                Box(modifier = Modifier
                    .size(commonItemSize, shopItemHeight.dp)
                    .clickable {
                        // The click sound plays before buyCoin, so it is heard on every
                        // tap, whatever the purchase outcome.
                        SoundPlayer.getInstance().playButton()
                        // The item is read from the list at click time, using the index captured
                        // for this tile.
                        viewModel.buyCoin(viewModel.coinItems.value[index])
                    },
                    content = {
                        Image(
                            painter = painterResource(
                                id = R.drawable.inapp_back_blue
                            ),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .fillMaxSize(),
                            contentScale = ContentScale.FillBounds
                        )

                        // The last item reuses the first coin image
                        val image :Int = if (index+1 == viewModel.coinItems.value.size)
                            R.drawable.coin_1
                        else
                            LocalContext.current.resources.getIdentifier(
                                "@drawable/coin_${index.plus(1)}",
                                null,
                                LocalContext.current.packageName
                            )
                        Image(
                            painter = painterResource(id = image),
                            contentDescription = null,
                            modifier = Modifier
                                .size(commonItemSize / 2, commonItemSize / 2)
                                .align(Alignment.Center)
                                .offset(y = -(shopItemHeight * 0.125).dp)
                        )

                        Column(modifier = Modifier
                            .align(Alignment.BottomCenter))
                        {
                            // The label joins the amount from getCoinsAmount and the localized
                            // SHOP_COINS_ITEM text with one space. Its size is 14 passed through
                            // getProportionalSize and used as sp.
                            Text(
                                text = "${viewModel.getCoinsAmount(viewModel.coinItems.value[index])} ${
                                    stringResource(
                                        id = R.string.SHOP_COINS_ITEM
                                    )
                                }",
                                modifier = Modifier
                                    .fillMaxWidth(),
                                color = Color.White,
                                fontSize = getProportionalSize(14).sp,
                                fontFamily = FontFamily(Font(R.font.genovast)),
                                textAlign = TextAlign.Center
                            )

                            // The price bar is a quarter of the tile width tall, 17.5 dp for a 70
                            // dp tile.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height((commonItemSize.value * 0.25).dp)
                            ) {
                                // FillBounds stretches the bar image to the box, ignoring its own
                                // proportions, and the price text is drawn over it.
                                Image(
                                    painter = painterResource(id = R.drawable.price_bar_yellow),
                                    contentDescription = null,
                                    contentScale = ContentScale.FillBounds,
                                    modifier = Modifier.fillMaxSize()
                                )

                                // An item price of 0 shows the localized FREE text. Otherwise the
                                // text comes from details?.price, and a null details gives the
                                // string "null" through Kotlin's toString on null.
                                Text(
                                    text = if (viewModel.coinItems.value[index].price == 0) stringResource(id = R.string.FREE)
                                    else viewModel.coinItems.value[index].details?.price.toString(),
                                    modifier = Modifier.align(Alignment.Center),
                                    color = Color.DarkGray,
                                    fontFamily = FontFamily(Font(R.font.genovast)),
                                    fontSize = getProportionalSize(14).sp
                                )
                            }
                        }
                    })
            }
        }
    }
}
