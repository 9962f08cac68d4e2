/*
 * Six neon colours: one is the built-in white and the rest are red, green, blue and alpha
 * fractions, all fully opaque.
 */
package app.ui.theme

import androidx.compose.ui.graphics.Color

enum class NeonColor(val color: Color) {
    NC_WHITE(Color.White),
    NC_BLUE(Color(  0.3372549019.toFloat(), 0.7725490196.toFloat(), 1.0.toFloat(), 1f)),
    NC_PINK(Color(1.0.toFloat(), 0.4.toFloat(), 0.9215686275.toFloat(), 1f)),
    NC_GREEN(Color(0.5176470588.toFloat(), 0.9960784314.toFloat(), 0.5176470588.toFloat(), 1f)),
    NC_RED(Color(1.0.toFloat(), 0.1568627451.toFloat(), 0.3764705882.toFloat(), 1f)),
    NC_GOLD(Color(1.0.toFloat(), 0.8431372549.toFloat() ,  0.0.toFloat(), 1f))
}
