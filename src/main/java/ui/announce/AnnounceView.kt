/*
 * Shows a centred popup that asks the player about the given announce, with one button that
 * accepts and one that declines. The question text is a localized description followed by the
 * announce label. Either button reports the choice to the current deal through
 * GameDeal.applyAnnounce, passing true for yes and false for no, and the shared buttonsEnabled
 * flag then greys out and disables both buttons. The screen is reported to ScreenTracker once when
 * the view enters composition. All sizes come from a single tablet check made at first
 * composition.
 */
package ui.announce

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat.getDrawable

import com.google.accompanist.drawablepainter.rememberDrawablePainter

import com.velteno.ixdaza.R

import game.Game

import app.ixdaza.multiplayer.Announce
import app.ixdaza.multiplayer.GameDeal

import app.images.ScreenSizeChecker

import app.core.ScreenTracker

import app.ui.units.DimensionUtils

/**
 * Takes no callback, so the caller sees the player's choice only through the side effect on
 * Game.instance.deal. The popup itself stays until the caller stops composing it.
 */
@Composable
fun AnnounceView(
    announce: Announce,
) {
    val context = LocalContext.current

    val configuration = LocalConfiguration.current
    // The remember call has no key, so the tablet check runs only at first composition. A later
    // configuration change seen here does not resize the popup until the view leaves composition
    // and is composed again.
    val isWide = remember { ScreenSizeChecker.isTablet(configuration) }

    // One flag is shared by both buttons, so the first tap on either disables both. This stops a
    // second or conflicting applyAnnounce call. Nothing here sets it back to true; it resets only
    // when the view is composed afresh.
    val buttonsEnabled = remember { mutableStateOf(true) }

    // The constant key makes the effect run once each time the view enters composition, not on
    // recomposition. The empty onDispose is there because DisposableEffect requires a dispose
    // block.
    DisposableEffect(true) {
        ScreenTracker.trackScreen("announce_view", "AnnounceView")
        onDispose { }
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // On a tablet the popup is 400 by 300 dp, otherwise 280 by 140 dp. FillBounds stretches
        // the popup_back drawable to that box, ignoring its aspect ratio, and the clip rounds its
        // corners by 10 dp.
        Box(
            modifier =
                Modifier
                    .width((if (isWide) 400 else 280).dp)
                    .height((if (isWide) 300 else 140).dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp))
                    .paint(
                        painter = rememberDrawablePainter(getDrawable(context, R.drawable.popup_back)),
                        contentScale = ContentScale.FillBounds
                    )
        ) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The text joins the localized description, a space and announce.label. For
                // example, a label "Gin" gives the description followed by " Gin".
                Text(
                    text = stringResource(id = R.string.ANNOUNCE_DESC) + " " + announce.label,
                    modifier =
                        Modifier
                            .padding(
                                horizontal = 50.dp,
                                vertical = 10.dp
                            ),
                    fontSize = DimensionUtils.scale(18).sp,
                    fontFamily = FontFamily(
                        Font(
                            resId = R.font.genovast,
                            weight = FontWeight.Normal
                        )
                    ),
                    textAlign = TextAlign.Center,
                    color = androidx.compose.ui.graphics.Color.Black,
                )

                // SpaceEvenly spreads the two buttons across the full popup width with equal gaps
                // at the edges and between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // Tapping disables both buttons before calling applyAnnounce(true). The cast
                    // needs Game.instance.deal to be a GameDeal and throws ClassCastException
                    // otherwise. While disabled, the button is drawn at half opacity and ignores
                    // clicks.
                    Box(
                        modifier =
                            Modifier
                                .paint(
                                    painter = rememberDrawablePainter(
                                        getDrawable(
                                            context,
                                            R.drawable.button_knock
                                        )
                                    ),
                                    contentScale = ContentScale.FillBounds,
                                )
                                .alpha(if (buttonsEnabled.value) 1F else 0.5F)
                                .clickable(
                                    enabled = buttonsEnabled.value,
                                    onClick = {
                                        buttonsEnabled.value = false
                                        (Game.instance.deal as GameDeal).applyAnnounce(true)
                                    }
                                )
                    ) {
                        // The padding on the label sets the button's size, since the enclosing Box
                        // has no size of its own and the drawable is stretched to fill it.
                        Text(
                            text = stringResource(id = R.string.YES),
                            modifier =
                                Modifier
                                    .align(Alignment.Center)
                                    .padding(
                                        horizontal = 50.dp,
                                        vertical = 10.dp
                                    ),
                            fontSize = DimensionUtils.scale(18).sp,
                            fontFamily = FontFamily(
                                Font(
                                    resId = R.font.genovast,
                                    weight = FontWeight.Normal
                                )
                            ),
                            color = androidx.compose.ui.graphics.Color.Black,
                        )
                    }
                    // Behaves the same as the yes button but passes false to applyAnnounce. It
                    // shares buttonsEnabled with that button, so after a tap on either one,
                    // neither button can be pressed.
                    Box(
                        modifier =
                            Modifier
                                .paint(
                                    painter = rememberDrawablePainter(
                                        getDrawable(
                                            context,
                                            R.drawable.button_gin
                                        )
                                    ),
                                    contentScale = ContentScale.FillBounds,
                                )
                                .alpha(if (buttonsEnabled.value) 1F else 0.5F)
                                .clickable(
                                    enabled = buttonsEnabled.value,
                                    onClick = {
                                        buttonsEnabled.value = false
                                        (Game.instance.deal as GameDeal).applyAnnounce(false)
                                    }
                                ),
                    ) {
                        // The label uses the same padding, font and size as the yes label, so both
                        // buttons come out the same size when their strings are the same length.
                        Text(
                            text = stringResource(id = R.string.NO),
                            modifier =
                                Modifier
                                    .align(Alignment.Center)
                                    .padding(
                                        horizontal = 50.dp,
                                        vertical = 10.dp
                                    ),
                            fontSize = DimensionUtils.scale(18).sp,
                            fontFamily = FontFamily(
                                Font(
                                    resId = R.font.genovast,
                                    weight = FontWeight.Normal
                                )
                            ),
                            color = androidx.compose.ui.graphics.Color.Black,
                        )
                    }
                }
            }
        }
    }
}
