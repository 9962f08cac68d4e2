/*
 * Draws an animated loading indicator: an image clipped to a circle, with a three-by-three grid of
 * oval holes erased into it, each hole sized by one of five looping fractions. The fractions come
 * from animateFraction, which builds a keyframed infinite animation that holds, eases between two
 * values and repeats. The five differ only in their start offset, so the holes pulse out of phase.
 * The canvas repaints the image and then clears the ovals on top of it whenever the fractions
 * change.
 */
package ui.common.gridloader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.velteno.ixdaza.R
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.State

@Composable
fun GridLoader(
    modifier: Modifier = Modifier,
    size: DpSize = DpSize(40.dp, 40.dp),
    duration: Int = 1000,
    color: Color = Color.White
) {
    val infiniteTransition = rememberInfiniteTransition()

    // Half the cycle length is the time each fraction takes to move between 1 and 0, and a quarter
    // of it is the step between start offsets. With duration 1000 this gives 500 ms moves, a 250
    // ms hold and offsets of 0, 125, 250, 375 and 500 ms for A to E; integer division drops
    // remainders.
    val delayUnit = duration / 2

    // Because the mode is Reverse, each fraction holds at 1, falls to 0, then rises back and holds
    // again, so one full swing takes twice the 750 ms keyframe length at the default duration.
    val animationA by infiniteTransition.animateFraction(
        initialValue = 1f,
        targetValue = 0f,
        durationMillis = delayUnit,
        delayMillis = duration / 4,
        repeatMode = RepeatMode.Reverse,
        easing = FastOutSlowInEasing)

    val animationB by infiniteTransition.animateFraction(
        initialValue = 1f,
        targetValue = 0f,
        durationMillis = delayUnit,
        delayMillis = duration / 4,
        offsetMillis = (delayUnit / 4),
        repeatMode = RepeatMode.Reverse,
        easing = FastOutSlowInEasing)

    val animationC by infiniteTransition.animateFraction(
        initialValue = 1f,
        targetValue = 0f,
        durationMillis = delayUnit,
        delayMillis = duration / 4,
        offsetMillis = ((delayUnit / 4) * 2),
        repeatMode = RepeatMode.Reverse,
        easing = FastOutSlowInEasing)

    val animationD by infiniteTransition.animateFraction(
        initialValue = 1f,
        targetValue = 0f,
        durationMillis = delayUnit,
        delayMillis = duration / 4,
        offsetMillis = ((delayUnit / 4) * 3),
        repeatMode = RepeatMode.Reverse,
        easing = FastOutSlowInEasing)

    val animationE by infiniteTransition.animateFraction(
        initialValue = 1f,
        targetValue = 0f,
        durationMillis = delayUnit,
        delayMillis = duration / 4,
        offsetMillis = ((delayUnit / 4) * 4),
        repeatMode = RepeatMode.Reverse,
        easing = FastOutSlowInEasing)

    // One cell's side as a plain number taken from the dp width; with the default 40.dp it is
    // about 13.33. Each oval's offset inside its cell is this minus fraction times this, so
    // fraction 1 gives offset 0 and a full-cell oval, and fraction 0.5 gives an offset of about
    // 6.67 and an oval half a cell across.
    val thirdWidth = size.width.value / 3

    val context = LocalContext.current

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
    ) {
        // The layer alpha below 1 forces an offscreen layer, so the blend mode only affects the image
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(alpha = 0.99f)
        ) {
            // The image is decoded and scaled to the box's pixel size, with filtering off, each
            // time the canvas draws, then painted at the origin as the layer the ovals erase.
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.p0
            ).let {
                Bitmap.createScaledBitmap(
                    it.asImageBitmap().asAndroidBitmap(),
                    size.width.toPx().toInt(),
                    size.height.toPx().toInt(),
                    false
                )
            }.also {
                drawImage(image = it.asImageBitmap())
            }

            // Clear erases the image wherever the oval falls, leaving transparent holes. This
            // top-left cell uses C; the top row then uses D and E, the middle row B, B and D, and
            // the bottom row A, B and C, each cell shifted by one or two steps of
            // thirdWidth.dp.toPx() per column and row.
            drawOval(
                color = color,
                topLeft = Offset(
                    x = (thirdWidth - (animationC * thirdWidth)),
                    y = (thirdWidth - (animationC * thirdWidth))
                ),
                size = ((size / 3) * animationC).toSize(),
                blendMode = BlendMode.Clear
            )

            drawOval(
                color = color,
                topLeft = Offset(
                    x = ((thirdWidth - (animationD * thirdWidth)) + (thirdWidth.dp.toPx())),
                    y = (thirdWidth - (animationD * thirdWidth))
                ),
                size = ((size / 3) * animationD).toSize(),
                blendMode = BlendMode.Clear
            )

            // The top-right cell uses E, whose offset is the largest, so it is the last to start
            // moving.
            drawOval(
                color = color,
                topLeft = Offset(
                    x = ((thirdWidth - (animationE * thirdWidth)) + ((thirdWidth * 2).dp.toPx())),
                    y = (thirdWidth - (animationE * thirdWidth))
                ),
                size = ((size / 3) * animationE).toSize(),
                blendMode = BlendMode.Clear
            )

            drawOval(
                color = color,
                topLeft = Offset(
                    x = (thirdWidth - (animationB * thirdWidth)),
                    y = ((thirdWidth - (animationB * thirdWidth)) + (thirdWidth.dp.toPx()))
                ),
                size = ((size / 3) * animationB).toSize(),
                blendMode = BlendMode.Clear
            )

            drawOval(
                color = color,
                topLeft = Offset(
                    x = ((thirdWidth - (animationB * thirdWidth)) + (thirdWidth.dp.toPx())),
                    y = ((thirdWidth - (animationB * thirdWidth)) + (thirdWidth.dp.toPx()))
                ),
                size = ((size / 3) * animationB).toSize(),
                blendMode = BlendMode.Clear
            )

            drawOval(
                color = color,
                topLeft = Offset(
                    x = ((thirdWidth - (animationD * thirdWidth)) + (2 * thirdWidth.dp.toPx())),
                    y = ((thirdWidth - (animationD * thirdWidth)) + (thirdWidth.dp.toPx()))
                ),
                size = ((size / 3) * animationD).toSize(),
                blendMode = BlendMode.Clear
            )

            // The bottom-left cell uses A, the fraction with no start offset, so it is the first
            // to start shrinking.
            drawOval(
                color = color,
                topLeft = Offset(
                    x = (thirdWidth - (animationA * thirdWidth)),
                    y = ((thirdWidth - (animationA * thirdWidth)) + (2 * thirdWidth.dp.toPx()))
                ),
                size = ((size / 3) * animationA).toSize(),
                blendMode = BlendMode.Clear
            )

            drawOval(
                color = color,
                topLeft = Offset(
                    x = ((thirdWidth - (animationB * thirdWidth)) + (thirdWidth.dp.toPx())),
                    y = ((thirdWidth - (animationB * thirdWidth)) + (2 * thirdWidth.dp.toPx()))
                ),
                size = ((size / 3) * animationB).toSize(),
                blendMode = BlendMode.Clear
            )

            // The bottom-right cell shares C with the top-left cell, so those two holes always
            // match in size.
            drawOval(
                color = color,
                topLeft = Offset(
                    x = ((thirdWidth - (animationC * thirdWidth)) + (2 * thirdWidth.dp.toPx())),
                    y = ((thirdWidth - (animationC * thirdWidth)) + (2 * thirdWidth.dp.toPx()))
                ),
                size = ((size / 3) * animationC).toSize(),
                blendMode = BlendMode.Clear
            )
        }
    }
}

/**
 * A value that holds initialValue for delayMillis, then moves to targetValue over durationMillis,
 * repeated for ever; offsetMillis shifts the start so several values can run out of phase.
 */
@Composable
fun InfiniteTransition.animateFraction(
    initialValue: Float,
    targetValue: Float,
    durationMillis: Int,
    delayMillis: Int = 0,
    offsetMillis: Int = 0,
    repeatMode: RepeatMode = RepeatMode.Restart,
    easing: Easing = FastOutSlowInEasing
): State<Float> {
    // StartOffset with its default type delays only the first iteration, so the phase gap between
    // fractions built with different offsetMillis lasts for as long as they run.
    return animateFloat(
        initialValue = initialValue,
        targetValue = targetValue,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // The hold is counted inside the keyframe length, so with durationMillis 500 and
                // delayMillis 250 one iteration lasts 750 ms.
                this.durationMillis = durationMillis + delayMillis
                // The easing set at a keyframe applies to the segment after it, so LinearEasing
                // covers the flat hold from 0 to delayMillis, where both ends equal initialValue.
                initialValue at 0 with LinearEasing
                // From here the given easing shapes the move toward targetValue.
                initialValue at delayMillis with easing
                targetValue at durationMillis + delayMillis
            },
            repeatMode = repeatMode,
            initialStartOffset = StartOffset(offsetMillis)
        )
    )
}
