/*
 * Draws a gauge: a black rounded box whose coloured inner bar fills the share of the width that
 * value takes between min and max, with value shown as a white label. A first pass composes an
 * invisible copy of the label to learn its width. That width is written into containerWidth, which
 * recomposes the gauge. The visible label then goes inside the end of the bar or just after it,
 * depending on the room left.
 */
package app.ui.gauge

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.units.DimensionUtils
import com.velteno.ixdaza.R
import kotlin.math.min

@Composable
fun GaugeView(
    value: Int,
    max: Int,
    color: Color,
    min: Int = 0,
    modifier: Modifier = Modifier
) {

    // Measured label width in dp; 0f means not measured yet. A new value is measured again.
    val containerWidth = remember(value) {
        mutableStateOf(0f)
    }

    // Read during composition so the positioning callback below can reach the display density.
    val context = LocalContext.current
    Surface(
        modifier = modifier.border(DimensionUtils.dpToPx(1).dp, Color.White, RoundedCornerShape(10.dp)),
        shape = RoundedCornerShape(10.dp),
        color = Color.Black
    ) {
        BoxWithConstraints {

            // maxWidth and maxHeight are Dp, so these are plain dp numbers, the same unit as the
            // measured label width.
            val surfaceWidth = maxWidth.value.toDouble()
            val surfaceHeight = maxHeight.value

            // Fill percentage, capped at 100. With min 0 and max 200, value 50 gives 25.0 and
            // value 300 gives 100.0. When min equals max, the bar is full, which also avoids
            // dividing by zero.
            val surplus = if (min != max) min(100.0, (value - min) * 100.0 / (max - min)) else 100.0
            // The bar's width in dp: 25 percent of a 300 dp box gives 75 dp.
            val width = surplus * surfaceWidth / 100
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(
                        width.toFloat().dp,
                        surfaceHeight.dp
                    ),
                    color = color,
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {

                        // The label sits inside the right end of the bar when the empty space
                        // after the bar is narrower than the label. For example, a 300 dp box with
                        // a 250 dp bar and a 60 dp label leaves 50 dp, so the label goes inside.
                        if(containerWidth.value > 0 && surfaceWidth - width < containerWidth.value) {
                            Text(
                                " $value ",
                                modifier = Modifier.align(Alignment.CenterEnd),
                                color = Color.White,
                                fontSize = DimensionUtils.dpToPx(20).sp,
                                fontFamily = FontFamily(Font(R.font.genovast)),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                // This is the opposite case, so at most one visible label is drawn. When there is
                // enough room, the label follows the bar in the Row.
                if(containerWidth.value > 0 && surfaceWidth - width >= containerWidth.value) {
                    Text(
                        " $value ",
                        color = Color.White,
                        fontSize = DimensionUtils.dpToPx(20).sp,
                        fontFamily = FontFamily(Font(R.font.genovast)),
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Invisible text used once to measure the label width
            if(containerWidth.value == 0f) {
                // Once a width is stored, this text leaves the composition until a new value
                // resets the state to 0.
                Text(
                    " $value ",
                    modifier = Modifier
                        .onGloballyPositioned { coordinates ->
                            if (containerWidth.value == 0f) {
                                // Pixels divided by density give dp, matching surfaceWidth. Only
                                // the first measurement of this value is kept.
                                containerWidth.value =
                                    coordinates.size.width / context.resources.displayMetrics.density
                            }
                        }
                        .alpha(0f),
                    fontSize = DimensionUtils.dpToPx(20).sp,
                    fontFamily = FontFamily(Font(R.font.genovast)),
                )
            }
        }

    }

}
