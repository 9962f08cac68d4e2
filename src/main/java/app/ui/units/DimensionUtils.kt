/*
 * Int extensions that scale a size by DimensionUtils.scaleFactor. spToPx damps factors above 1
 * with a 0.8 power, so a factor of 2 becomes about 1.74.
 */
package app.ui.units


import kotlin.math.pow

fun Int.spToPx(): Float {
    val spScaleFactor: Float = DimensionUtils.scaleFactor
    val scaledSp = if (spScaleFactor > 1) spScaleFactor.pow(0.8f) else spScaleFactor
    return this * scaledSp
}

fun Int.dpToPx(): Float {
    val dpScaleFactor: Float = DimensionUtils.scaleFactor
    return this * dpScaleFactor
}
