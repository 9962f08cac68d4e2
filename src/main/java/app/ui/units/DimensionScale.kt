package app.ui.units

import android.content.res.Resources

/**
 * The screen scale factor and the sizes scaled by it. The factor is the screen's smallest side in
 * dp over 360 dp, so a 360 dp wide phone gets 1.
 */
object DimensionUtils {
    /**
     * lazy, so the configuration is read once per process and a later change of smallest width
     * keeps the first factor. A 411 dp phone gets 411 / 360 ≈ 1.14.
     */
    val scaleFactor: Float by lazy { Resources.getSystem().configuration.smallestScreenWidthDp / 360f }

    fun dpToPx(value: Int): Float = value.dpToPx()

    fun spToPx(value: Int): Float = value.spToPx()

    // The same scaled size under the names the screens call it.
    fun dp(value: Int): Float = dpToPx(value)
    fun scale(value: Int): Float = dpToPx(value)
    fun scaled(value: Int): Float = dpToPx(value)
    fun scaleSize(value: Int): Float = dpToPx(value)
    fun scaledSize(value: Int): Float = dpToPx(value)
    fun scaleWidth(value: Int): Float = dpToPx(value)
    fun toPx(value: Int): Float = dpToPx(value)

    /**
     * A bitmap's pixel size as dp, scaled like the other sizes.
     */
    fun pxToDp(px: Int): Float = px / Resources.getSystem().displayMetrics.density * scaleFactor
}
