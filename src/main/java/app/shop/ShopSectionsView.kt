/*
 * Draws a vertical stack of three tappable bars, one each for ShopCategory General, Player and
 * Game, that serve as the shop's section selector. Each bar reads viewModel.category.value to pick
 * between the selected and unselected bar drawable. A tap plays the button sound, then writes that
 * bar's category back into the same value. All three bars take their height from the pixel height
 * of the unselected bar drawable, so both drawables are stretched to that one size.
 */
package app.shop

import android.graphics.BitmapFactory

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import app.shop.ShopViewModel.ShopCategory

import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

import app.ui.units.DimensionUtils
import app.core.SoundPlayer
import app.ui.units.DimensionUtils as Dimens
import app.ui.AppViewModel

/**
 * The three bars share one layout and differ only in their ShopCategory and label string resource,
 * so a change to one bar's look must be made in all three blocks to keep them alike.
 */
@Composable
fun ShopSectionsView(appViewModel: AppViewModel, viewModel: ShopViewModel) {
    val screenRatio = remember { DimensionUtils.scaleFactor }
    val context = LocalContext.current
    // Only used to size the section bars from the drawable's pixel height
    val bitmap = remember {
        // remember has no keys, so the drawable is decoded once when this composable enters
        // composition and reused on recompositions. BitmapFactory.decodeResource scales to the
        // device density by default, so bitmap.height is in device pixels before pxToDp converts
        // it.
        BitmapFactory.decodeResource(context.resources, R.drawable.bar_unselected)
    }
    // Bars inside fill this container's width, so their width follows the parent while their
    // height stays fixed by the bitmap.
    Box(Modifier.fillMaxWidth()) {
        // Children are placed top to bottom in source order, so General is the top bar and Game
        // the bottom one.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ---- General
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(DimensionUtils.pxToDp(bitmap.height).dp)
                    .clickable {
                        // The sound is played before the category is set; tapping the bar that is
                        // already selected still plays the sound and writes the same value again.
                        SoundPlayer.getInstance().playButton()
                        viewModel.category.value = ShopCategory.General
                    }
            ) {
                // Compares the shared category with this bar's own constant. Since each bar checks
                // a different ShopCategory, at most one bar shows the selected drawable at a time.
                if (viewModel.category.value == ShopCategory.General) {
                    // FillBounds stretches the drawable to the Box without keeping its aspect
                    // ratio, so the selected image always takes the unselected image's height.
                    Image(
                        painter = rememberDrawablePainter(
                            ContextCompat.getDrawable(context, R.drawable.bar_selected)
                        ),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                } else {
                    Image(
                        painter = rememberDrawablePainter(
                            ContextCompat.getDrawable(context, R.drawable.bar_unselected)
                        ),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }
                // The label is declared after the image in the same Box, so it is drawn on top of
                // it. fillMaxWidth with TextAlign.Center centers the text across the bar, and
                // BottomCenter pins it to the bar's lower edge. The negative offset then shifts it
                // left by Dimens.scaled(20) dp, the same scaled value used as its font size in sp.
                Text(
                    text = stringResource(R.string.SHOP_GENERAL),
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .offset(x = -Dimens.scaled(20).dp),
                    color = Color.White,
                    fontSize = Dimens.scaled(20).sp,
                    fontFamily = FontFamily(
                        Font(
                            R.font.genovast,
                        )
                    ),
                    textAlign = TextAlign.Center,
                )
            }

            // ---- Player
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(DimensionUtils.pxToDp(bitmap.height).dp)
                    .clickable {
                        SoundPlayer.getInstance().playButton()
                        // Same handler as the General bar, but it selects ShopCategory.Player.
                        viewModel.category.value = ShopCategory.Player
                    }
            ) {
                // Shows the selected drawable only while the shared category equals
                // ShopCategory.Player.
                if (viewModel.category.value == ShopCategory.Player) {
                    Image(
                        painter = rememberDrawablePainter(
                            ContextCompat.getDrawable(context, R.drawable.bar_selected)
                        ),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                } else {
                    Image(
                        painter = rememberDrawablePainter(
                            ContextCompat.getDrawable(context, R.drawable.bar_unselected)
                        ),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }
                // Label placement and styling match the General bar; only the string resource
                // differs.
                Text(
                    text = stringResource(R.string.SHOP_PLAYER),
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .offset(x = -Dimens.scaled(20).dp),
                    color = Color.White,
                    fontSize = Dimens.scaled(20).sp,
                    fontFamily = FontFamily(
                        Font(
                            R.font.genovast,
                        )
                    ),
                    textAlign = TextAlign.Center,
                )
            }

            // ---- Game
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(DimensionUtils.pxToDp(bitmap.height).dp)
                    .clickable {
                        SoundPlayer.getInstance().playButton()
                        // Same handler again, selecting ShopCategory.Game for the bottom bar.
                        viewModel.category.value = ShopCategory.Game
                    }
            ) {
                // Shows the selected drawable only while the shared category equals
                // ShopCategory.Game.
                if (viewModel.category.value == ShopCategory.Game) {
                    Image(
                        painter = rememberDrawablePainter(
                            ContextCompat.getDrawable(context, R.drawable.bar_selected)
                        ),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                } else {
                    Image(
                        painter = rememberDrawablePainter(
                            ContextCompat.getDrawable(context, R.drawable.bar_unselected)
                        ),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }
                // Same label layout as the other two bars, so all three labels line up at the same
                // left shift and bottom edge.
                Text(
                    text = stringResource(R.string.SHOP_GAME),
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .offset(x = -Dimens.scaled(20).dp),
                    color = Color.White,
                    fontSize = Dimens.scaled(20).sp,
                    fontFamily = FontFamily(
                        Font(
                            R.font.genovast,
                        )
                    ),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
