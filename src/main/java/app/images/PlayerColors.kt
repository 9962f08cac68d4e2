package app.images

import androidx.compose.ui.graphics.Color

object PlayerColors {
    /**
     * Parses a hex colour code such as "C0C0C0" or "#FFC0C0C0" (RRGGBB or AARRGGBB); a missing or
     * unreadable code gives white.
     */
    fun toColor(code: String?): Color {
        val hex = code?.trim()?.removePrefix("#") ?: return Color.White
        val value = hex.toLongOrNull(16) ?: return Color.White
        return when (hex.length) {
            6 -> Color(0xFF000000 or value)
            8 -> Color(value)
            else -> Color.White
        }
    }
}
