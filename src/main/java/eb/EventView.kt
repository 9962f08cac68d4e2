/*
 * Shows an event's text in large white letters on a rounded, 60% black backing in the centre of a
 * box that fills its parent.
 */
package eb

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A game event (belote, capot...) told in the middle of the table. */
@Composable
fun EventView(event: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The background comes before the padding, so the dark backing reaches 16 dp beyond the
        // text on every side.
        Text(
            event,
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                .padding(16.dp),
            color = Color.White,
            fontSize = 24.sp
        )
    }
}
