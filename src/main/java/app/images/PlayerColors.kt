package app.images

import androidx.compose.ui.graphics.Color

object PlayerColors {
    /**
     * Parses a hex colour code such as "C0C0C0" or "#FFC0C0C0" (RRGGBB or AARRGGBB), or names the
     * colour of a name colour bought in the shop ("nc_blue"); a missing or unreadable code gives
     * white.
     */
    fun toColor(code: String?): Color {
        // Shop ids are checked before parsing, because they are not hex.
        if (code?.startsWith("nc_") == true) return nameColor(code)
        val hex = code?.trim()?.removePrefix("#") ?: return Color.White
        // Text that is not hex, such as "blue", gives white.
        val value = hex.toLongOrNull(16) ?: return Color.White
        return when (hex.length) {
            // Six digits get full alpha: "C0C0C0" becomes 0xFFC0C0C0.
            6 -> Color(0xFF000000 or value)
            8 -> Color(value)
            else -> Color.White
        }
    }

    // Shop item ids are "nc_<colour name>".
    private fun nameColor(id: String): Color = when (id.removePrefix("nc_")) {
        "blue" -> Color(0xFF0000FF)
        "pink" -> Color(0xFFFFC0CB)
        "green" -> Color(0xFF008000)
        "red" -> Color(0xFFFF0000)
        "gold" -> Color(0xFFFFD700)
        else -> Color.White
    }
}
