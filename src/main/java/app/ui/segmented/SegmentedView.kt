/*
 * Draws a row of equal-width text segments over a background image and reports taps by index. The
 * view keeps no selection of its own. The caller passes selectedIndex in and must feed the index
 * it gets through didSelect back in, or the highlight will not move. The bitmap's height sets the
 * control's height, and the segment count sets its width.
 */
package app.ui.segmented

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.core.SoundPlayer
import app.ui.units.DimensionUtils

/**
 * The height parameter is not the view's height: it goes through DimensionUtils.scaled and becomes
 * each segment's width in dp.
 */
@Composable
fun SegmentedView(modifier: Modifier = Modifier, height: Int = 80, items: List<String>, selectedIndex: Int, didSelect: (Int) -> Unit) {
    val context = LocalContext.current
    // This is computed on first composition and reused afterwards. If scaled returned 80, three
    // items would give a control 240 dp wide.
    val margin = remember { DimensionUtils.scaled(height) }

    // The bitmap is decoded once, only to read its pixel height; the same drawable is drawn again
    // below as the background.
    val options = remember { BitmapFactory.decodeResource(context.resources, R.drawable.options_unselected) }
    // shared by all segments; taps show no indication
    val interactionSource = remember { MutableInteractionSource() }

    // An empty items list gives the control zero width.
    Box(modifier = modifier.height(DimensionUtils.pxToDp(options.height).dp).width((items.count() * margin).dp))
    {
        Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.options_unselected)), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)

        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically)
        {
            // Here i is the label, and index is the value didSelect receives; tapping the segment
            // that is already selected still reports its index.
            for ((index, i) in items.withIndex())
            {
                Box(modifier = Modifier.width(margin.dp).fillMaxHeight())
                {
                    // Only the segment whose index equals selectedIndex gets the highlight image,
                    // so a negative or out-of-range selectedIndex leaves every segment plain.
                    if (selectedIndex == index)
                    {
                        Image(painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.options_selected)), contentDescription = null, modifier = Modifier.align(Alignment.CenterStart).fillMaxSize(), contentScale = ContentScale.Fit)
                    }

                    // The tap first plays the click sound, then reports the index; the text colour
                    // also marks the selected segment.
                    Text(text = i, modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth().clickable(interactionSource = interactionSource, indication = null, onClick = {SoundPlayer.instance.playButton(); didSelect(index)}), color = if (selectedIndex == index) Color.Black else Color.White, fontSize = DimensionUtils.scaled(17).sp, fontFamily = FontFamily(Font(R.font.genovast)), textAlign = TextAlign.Center)

                }
            }
        }
    }
}
