/*
 * Wraps content in a MaterialTheme that uses dark colours when enabled and light ones otherwise,
 * and shares this package's typography and shapes.
 */
package app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

/**
 * enabled defaults to the system dark-mode setting, so callers that leave it out follow the
 * device.
 */
@Composable
fun CardTheme (enabled: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit)
{
    val colors = if (enabled) enabledCardColors else disabledCardColors
    MaterialTheme(
        colors = colors,
        typography = defaultTextStyle,
        shapes = insets,
        content = content
    )
}

private val disabledCardColors = lightColors()

private val enabledCardColors = darkColors()
