/*
 * Defines four badge colours, each built from red, green, blue and alpha fractions between 0 and
 * 1, all fully opaque.
 */
package app.ui.theme

import androidx.compose.ui.graphics.Color

enum class BadgeColor(val color: Color) {
    Green(Color(0.003921568627.toFloat() , 0.5843137255.toFloat() ,  0.2470588235.toFloat(), 1f)),
    Yellow(Color(0.9137254902.toFloat(), 0.7490196078.toFloat() , 0.04313725490.toFloat() , 1f)),
    Orange(Color(0.9764705882.toFloat(), 0.3921568627.toFloat() , 0.2274509804.toFloat() , 1f)),
    Red(Color(0.7764705882.toFloat(), 0.007843137255.toFloat(), 0.01176470588.toFloat(), 1f))
}
