/*
 * Paints the spanned text with a shader made by the Compose brush at the size last given to
 * setSize, and sets the paint's alpha; with no size yet, only the alpha is applied.
 */
package app.text.shader

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush
import app.text.paint.setAlpha

class ShaderBrushSpan(private val shaderBrush: ShaderBrush, private val alpha: Float) :
        CharacterStyle(),
        UpdateAppearance {

    /**
     * Null until setSize is called with a size, and null again if setSize is passed null.
     */
    private var size: Size? = null

    /**
     * Once size value is updated [updateDrawState] returned shader will change.
     */
    fun setSize(size: Size?) {
        this.size = size
    }

    override fun updateDrawState(paint: TextPaint?) {
        paint?.let { textPaint ->
            size?.let { nSize -> textPaint.shader = shaderBrush.createShader(nSize) }
            textPaint.setAlpha(alpha)
        }
    }
}
