/*
 * Ten palette colours built from red, green, blue and alpha fractions, all fully opaque; each
 * entry holds only its Color, which is read through the color property.
 */
package app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Ordinals follow declaration order, so reordering entries changes any lookup that relies on
 * ordinal.
 */
enum class PaletteColor(val color: Color) {
    Green(Color(0.1019607843.toFloat(), 0.5176470588.toFloat(), 0.1215686275.toFloat(), 1f)),
    Blue(Color(0.03921568627.toFloat(), 0.2941176471.toFloat(), 0.5294117647.toFloat(), 1f)),
    Red(Color(0.6823529412.toFloat(), 0.09411764706.toFloat(), 0.09411764706.toFloat(), 1f)),
    Purple(Color(0.3764705882.toFloat(), 0.05098039216.toFloat(), 0.3058823529.toFloat(), 1f)),
    Yellow(Color(0.6156862745.toFloat(), 0.4941176471.toFloat(), 0.007843137255.toFloat(), 1f)),
    /**
     * Gray uses the same fraction for all three colour channels.
     */
    Gray(Color(0.2352941176.toFloat(), 0.2352941176.toFloat(), 0.2352941176.toFloat(), 1f)),
    Pink(Color(0.9333333333.toFloat(), 0.1450980392.toFloat(), 0.8117647059.toFloat(), 1f)),
    Orange(Color(0.7176470588.toFloat(), 0.2274509804.toFloat(), 0.07450980392.toFloat(), 1f)),
    Cyan(Color(0.09411764706.toFloat(), 0.4431372549.toFloat(), 0.4745098039.toFloat(), 1f)),
    Black(Color(0.toFloat(), 0.toFloat(), 0.toFloat(), 1f))
}
