/*
 * Wraps content in a box that scales with the press state of its own interaction source, with no
 * ripple.
 */
package app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale

/**
 * A push button: its content shrinks a little while pressed. It takes taps only while enabled.
 */
@Composable
fun AnimatedBox(modifier: Modifier = Modifier, enabled: Boolean, onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // Shared by clickable and the press collector, so the presses clickable reports drive the
    // scale.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Eases between 1 and 0.95 instead of jumping. While enabled is false, clickable records no
    // presses, so the content stays at full size.
    val scale by animateFloatAsState(if (pressed) 0.95f else 1f)
    Box(
        modifier = modifier
            .scale(scale)
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick),
        content = content
    )
}
