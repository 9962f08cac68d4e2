/*
 * Draws a shop panel with a title bar pinned at the top centre that overlaps the panel's upper
 * edge, and a scrollable list beneath it with two headed sections, name colour and avatar. Their
 * contents come from NameColorSection and ShopViewAvatar, which receive both view models
 * unchanged. Most sizes go through DimensionUtils scaling, while a tablet check on the current
 * configuration picks fixed offsets, widths and paddings. The only state kept here is remembered
 * values and the scroll position.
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

import com.google.accompanist.drawablepainter.rememberDrawablePainter

import com.velteno.ixdaza.R

import app.ui.AppViewModel
import app.ui.units.DimensionUtils
import app.images.ImageResources
import app.images.ScreenSizeChecker

@Composable
fun ShopPlayerView(appViewModel: AppViewModel, viewModel: ShopViewModel) {
    // Remembered with no key, so the factor is read once on first composition and not again on
    // recomposition.
    val scale = remember { DimensionUtils.scaleFactor }
    val context = LocalContext.current
    // Decoded only to read its pixel width for the title bar below; the same resource is drawn
    // separately through painterResource.
    val titleBitmap = remember { BitmapFactory.decodeResource(context.resources, ImageResources.popupTitleShop) }
    val configuration = LocalConfiguration.current
    // Remembered with no key, so the result stays fixed for this composition even if the
    // configuration value changes later.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }

    // Children are layered in order, so the title box comes first and the scrolling column is
    // drawn over it where they overlap.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Title bar sized to the player icon, shifted up over the top edge
        Box(
            modifier = Modifier.align(Alignment.TopCenter)
                .width((DimensionUtils.pxToDp(titleBitmap.width) + (if (isTablet) 30 else 40)).dp)
                .offset(y = (if (isTablet) -18 else -13).dp)
        ) {
            // FillBounds stretches the bar drawable to whatever width the enclosing box has,
            // ignoring its aspect ratio.
            Image(
                painter = rememberDrawablePainter(
                    drawable = ContextCompat.getDrawable(context, R.drawable.popup_title_bar)
                ),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                contentScale = ContentScale.FillBounds
            )

            // Centred on the bar and pushed 3 dp down; it is drawn after the bar, so it sits on
            // top of it.
            Image(
                painter = painterResource(ImageResources.popupTitleShop),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).offset(y = 3.dp),
                contentScale = ContentScale.FillBounds
            )
        }

        // The top padding of 80 dp on tablets and 50 dp otherwise pushes the content below the
        // title bar, which stays outside this column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    top = if (isTablet) 80.dp else 50.dp,
                    bottom = 20.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only this inner column scrolls, so the title bar stays in place while the sections
            // move.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
            ) {
                // With a scale of 1.5 the top padding is 20 × 1.5 = 30 dp. Because the parent
                // scrolls, this column's height wraps its children.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(
                        top = (20 * scale).dp
                    ),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The header box is scale(180) dp wide and shifted right by the dp value of 18
                    // px, so it is not flush with the column's start edge.
                    Box(
                        modifier = Modifier
                            .width(DimensionUtils.scale(180).dp)
                            .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        // title_back fills the header box behind the label, and the same drawable
                        // is reused for the avatar header.
                        Image(
                            painter = rememberDrawablePainter(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.title_back
                                )
                            ),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                                .align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )

                        // The label is left-aligned inside the background. Its size and start
                        // inset both scale, so they keep the same proportion to the background.
                        Text(
                            text = stringResource(R.string.SHOP_NAME_COLOR_SECTION),
                            fontFamily = FontFamily(Font(R.font.genovast)),
                            color = Color.White,
                            fontSize = DimensionUtils.scale(17).sp,
                            modifier = Modifier
                                .padding(start = DimensionUtils.scale(16).dp)
                                .align(Alignment.CenterStart),
                        )
                    }
                    // Gap between the header and its section, scaled like the other spacings.
                    Spacer(modifier = Modifier.height(DimensionUtils.scale(8).dp))

                    // Both view models are passed straight through, and this function reads
                    // nothing from them itself.
                    NameColorSection(appViewModel, viewModel)
                    Spacer(modifier = Modifier.height(DimensionUtils.scale(20).dp))

                    // Built the same way as the name colour header but narrower, at scale(130),
                    // with the same horizontal shift.
                    Box(
                        modifier = Modifier
                            .width(DimensionUtils.scale(130).dp)
                            .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.title_back
                                )
                            ),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )

                        Text(
                            text = stringResource(R.string.SHOP_AVATAR_SECTION),
                            fontFamily = FontFamily(Font(R.font.genovast)),
                            color = Color.White,
                            fontSize = DimensionUtils.scale(17).sp,
                            modifier = Modifier
                                .padding(start = DimensionUtils.scale(16).dp).align(Alignment.CenterStart)
                        )
                    }
                    Spacer(modifier = Modifier.height(DimensionUtils.scale(8).dp))

                    // Last item in the scrolling column, so the list ends with no bottom spacer;
                    // only the outer 20 dp bottom padding applies.
                    ShopViewAvatar(appViewModel, viewModel)
                }
            }
        }
    }
}
