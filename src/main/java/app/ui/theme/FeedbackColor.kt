/*
 * Named colours for feedback, results and teams, each given as red, green, blue and alpha
 * fractions with alpha fixed at 1.
 */
package app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * An entry's ordinal follows declaration order, so inserting a colour in the middle shifts the
 * ordinals of every entry after it.
 */
enum class FeedbackColor(val color: Color) {
    Yellow(Color(0.9450980392.toFloat() ,0.768627451.toFloat(), 0.05882352941.toFloat(), 1f)),
    Red(Color(0.768627451.toFloat(), 0.1568627451.toFloat(), 0.1568627451.toFloat(), 1f)),
    Blue(Color(0.1568627451.toFloat(),  0.4705882353.toFloat() , 0.8823529412.toFloat(), 1f)),
    /**
     * Success and Failure both have a zero blue channel; each Double literal is converted to Float
     * before it reaches Color.
     */
    Success(Color(0.0470588235.toFloat()   , 0.5176470588.toFloat()  , 0.0.toFloat() , 1f)),
    Failure(Color(1.0.toFloat()   , 0.2156862745.toFloat()  , 0.0.toFloat() , 1f)),
    DarkBlue(Color(0.0196078431.toFloat()   , 0.2588235294.toFloat()  , 0.4784313725.toFloat(), 1f)),
    MediumBlue(Color(0.toFloat() , 0.5098039216.toFloat() ,  0.8117647059.toFloat(), 1f)),
    TeamOrange(Color(1.0.toFloat() , 0.6.toFloat() , 0.toFloat() , 1f)),
    TeamRed(Color(1.0.toFloat() , 0.toFloat()  ,  0.1647058824.toFloat(), 1f))
}
