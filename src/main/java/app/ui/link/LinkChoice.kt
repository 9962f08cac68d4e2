/*
 * Draws a vertically centred column holding a description and two image-backed buttons, retrieve
 * and override. Each button plays the button sound and then calls the matching LinkViewModel
 * method. Sizes are multiplied by DimensionUtils.scaleFactor, which is read once and remembered
 * for the composition. The button labels use dpToPx instead, which reads the same factor again on
 * every recomposition.
 */
package app.ui.link

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import app.core.SoundPlayer
import app.ui.units.DimensionUtils
import app.ui.AppViewModel
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.units.dpToPx

import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

import androidx.compose.ui.unit.dp

import androidx.compose.ui.graphics.Color

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement

@Composable
fun LinkChoiceView(
    appViewModel: AppViewModel,
    viewModel: LinkViewModel
) {
    // remember keeps the first factor it sees, so a later change does not resize this column until
    // it re-enters composition; for example, a factor of 1.5 gives 24 dp side padding and 48 dp
    // spacers.
    val defaultSizingFactor = remember { DimensionUtils.scaleFactor }
    val context = LocalContext.current
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .padding(
                start = (16 * defaultSizingFactor).dp,
                end = (16 * defaultSizingFactor).dp
            )
    ) {
        // The spacers above and below the description are scaled too, so the whole layout grows
        // with the factor.
        Spacer(modifier = Modifier.height((32 * defaultSizingFactor).dp))
        Text(
            stringResource(R.string.LINK_CHOICE_DESC),
            color = Color.White,
            fontSize = (17 * defaultSizingFactor).sp,
            fontFamily = FontFamily(Font(R.font.genovast)),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height((32 * defaultSizingFactor).dp))
        // Each button takes 40% of the column's width, and its click handler plays the sound
        // before asking the view model to retrieve.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .clickable {
                    SoundPlayer.instance.playButton()
                    viewModel.retrieve()
                },
            contentAlignment = Alignment.Center
        ) {
            // The drawable is looked up from the current context and fills the box width, and the
            // label is layered over it in the same Box. Because each child uses
            // align(CenterStart), both sit against the start edge rather than at the Box's Center
            // alignment.
            Image(
                painter = rememberDrawablePainter(
                    androidx.core.content.ContextCompat.getDrawable(context, R.drawable.options_selected)
                ),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth(),
                contentScale = ContentScale.Fit
            )
            // 17.dpToPx() is 17 times the current scale factor and is used here as sp, so a factor
            // of 1.2 gives a 20.4 sp label.
            Text(
                stringResource(R.string.LINK_RETRIEVE_BUTTON),
                modifier = Modifier.align(Alignment.CenterStart),
                color = Color.White,
                fontSize = 17.dpToPx().sp,
                fontFamily = FontFamily(Font(R.font.genovast)),
                textAlign = TextAlign.Center
            )
        }
        Spacer(modifier = Modifier.height((16 * defaultSizingFactor).dp))
        // Same layout as the retrieve button, but the click calls override on the view model.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .clickable {
                    SoundPlayer.instance.playButton()
                    viewModel.override()
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = rememberDrawablePainter(
                    androidx.core.content.ContextCompat.getDrawable(context, R.drawable.options_selected)
                ),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth(),
                contentScale = ContentScale.Fit
            )
            Text(
                stringResource(R.string.LINK_OVERRIDE_BUTTON),
                modifier = Modifier.align(Alignment.CenterStart),
                color = Color.White,
                fontSize = 17.dpToPx().sp,
                fontFamily = FontFamily(Font(R.font.genovast)),
                textAlign = TextAlign.Center
            )
        }
        // The bottom spacer keeps a scaled 16 dp gap below the override button.
        Spacer(modifier = Modifier.height((16 * defaultSizingFactor).dp))
    }
}
