package app.tournament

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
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
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.core.SoundPlayer
import app.images.ScreenSizeChecker
import app.ui.AppViewModel
import app.ui.units.DimensionUtils

/**
 * Popup offering ad removal. Closing it or answering No only clears adMessage; Buy also sets
 * paywallVisible and switches the overlay to the Shop.
 */
@Composable
fun RemoveAdsView(appViewModel: AppViewModel, adMessage: String?) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Checked once and remembered for this composition.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val screenWidth = this.maxWidth
        // The popup takes 60% of the width, 360dp of 600dp; its height follows the content.
        val dialogWidth = (screenWidth.value * 0.6).dp
        Box(
            Modifier
                .width(dialogWidth)
                .align(Alignment.Center)) {
            // matchParentSize keeps the background from sizing the Box, so the Column below
            // decides the popup height.
            Image(
                modifier = Modifier.matchParentSize(),
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)), contentDescription = null,
                contentScale = ContentScale.FillBounds)
            // Close button in the top right corner
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The Row and the Column below both start at the Box's top, so the close button
                // overlaps the Column's first spacer.
                Image(
                    painter = painterResource(id = R.drawable.close_button),
                    contentDescription = null,
                    modifier = Modifier
                        .size(DimensionUtils.dpToPx(40).dp, DimensionUtils.dpToPx(40).dp)
                        .offset(
                            x = if (isTablet) -12.dp else -6.dp,
                            y = if (isTablet) 11.dp else 1.dp
                        )
                        .clickable {
                            SoundPlayer.instance.playButton()
                            // Every action here clears adMessage; no other close step is taken.
                            appViewModel.adMessage.value = null
                        }
                )
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(DimensionUtils.dpToPx(32).dp))
                Image(painter = painterResource(id = R.drawable.no_ads),
                    contentDescription = null,
                    modifier = Modifier.size(if (isTablet) 90.dp else 70.dp))
                Spacer(Modifier.height(DimensionUtils.dpToPx(32).dp))
                // A null adMessage falls back to the default AD_PROPOSAL text.
                Text(
                    text = adMessage ?: stringResource(id = R.string.AD_PROPOSAL),
                    color = Color.Unspecified,
                    fontSize = DimensionUtils.dpToPx(18).sp,
                    fontFamily = FontFamily(Font(R.font.genovast)),
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(DimensionUtils.dpToPx(32).dp))
                // SpaceBetween pushes the two buttons to the Column's padded edges.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The button width goes through spToPx, while the height is plain dp and the
                    // other sizes use dpToPx.
                    Box(
                        Modifier
                            .paint(
                                rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)),
                                contentScale = ContentScale.FillBounds
                            )
                            .size(DimensionUtils.spToPx(200).dp, 45.dp)
                            .clickable {
                                SoundPlayer.instance.playButton()
                                appViewModel.adMessage.value = null
                                // The overlay is set on AppViewModel.instance rather than the
                                // appViewModel parameter, so it changes the shared instance
                                // whichever one was passed in.
                                appViewModel.paywallVisible.value = true
                                AppViewModel.instance.overlay.value = AppViewModel.AppScreen.Shop
                            }
                    ) {
                        Text(
                            text = stringResource(id = R.string.AD_BUY),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(vertical = 10.dp),
                            color = Color.Unspecified,
                            fontSize = DimensionUtils.dpToPx(18).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }
                    Box(
                        Modifier
                            .paint(
                                rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_gin)),
                                contentScale = ContentScale.FillBounds
                            )
                            .size(DimensionUtils.spToPx(200).dp, 45.dp)
                            .clickable {
                                // No does the same as the close button.
                                SoundPlayer.instance.playButton()
                                appViewModel.adMessage.value = null
                            }
                    ) {
                        Text(
                            text = stringResource(id = R.string.AD_NO),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(vertical = 10.dp),
                            color = Color.Unspecified,
                            fontSize = DimensionUtils.dpToPx(18).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }
                }
                Spacer(Modifier.height(DimensionUtils.dpToPx(16).dp))
            }
        }
    }
}
