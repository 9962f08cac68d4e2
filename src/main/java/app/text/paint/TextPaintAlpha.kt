package app.text.paint

import android.text.TextPaint
import kotlin.math.roundToInt

/**
 * Sets the paint's alpha from a 0..1 float; NaN leaves the paint unchanged.
 */
fun TextPaint.setAlpha(alpha: Float) {
    if (!alpha.isNaN()) {
        // Clamped before scaling, so 0.5 becomes 128 and 1.5 becomes 255.
        val alphaInt = alpha.coerceIn(0f, 1f).times(255).roundToInt()
        setAlpha(alphaInt)
    }
}
