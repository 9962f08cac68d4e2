/*
 * Shows a release-notes popup over a dimmed screen, with a title and message taken from string
 * resource ids that the view model supplies, and a close button that calls the view model to clear
 * the overlay. Entering the screen logs a screen view. Leaving composition sets one "already
 * shown" flag in the rules singleton. All fixed sizes are multiplied by one scale factor read at
 * first composition.
 */
package app.releasenotes

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.RulesHolder
import app.core.ScreenTracker
import app.ui.units.DimensionUtils
import app.ui.AppViewModel
import com.velteno.ixdaza.R

@Composable
fun ReleaseNotesView(appViewModel: AppViewModel) {
    // Read once and kept across recompositions, so a later change to the scale factor does not
    // resize a popup that is already showing.
    val density = remember { DimensionUtils.scaleFactor }

    // The key never changes, so tracking runs once when the view enters composition, and onDispose
    // runs once when it leaves.
    DisposableEffect(true) {
        ScreenTracker.trackScreen(name = "release_note_view", className = "ReleaseNotesView")
        onDispose {
            // Only one flag is set per dismissal, checked in this order, so the ixdaza flag is
            // set only on a dismissal after the V2 flag has already been stored.
            if (!RulesHolder.getInstance().hasShownV2Message()) {
                RulesHolder.getInstance().setV2MessageShown(true)
            } else if ("IXDAZA".lowercase() == "president" && !RulesHolder.getInstance().hasShownPresidentMessage()) {
                RulesHolder.getInstance().setPresidentMessageShown(true)
            } else if ("IXDAZA".lowercase() == "ixdaza" && !RulesHolder.getInstance().hasShownIxdazaMessage()) {
                RulesHolder.getInstance().setIxdazaMessageShown(true)
            }
        }
    }

    // A full-screen black layer at 40% alpha dims whatever lies behind the popup.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black.copy(alpha = 0.4f)
    )
    {
        BoxWithConstraints() {
            // maxWidth.value is in dp, so a 400dp container gives 240.0, and the popup is 240dp
            // wide.
            val popupWidth = maxWidth.value * 0.6
            // The clip uses 10dp corners, while the shape uses 5 percent of the smaller side. Both
            // round the corners.
            Surface(
                modifier = Modifier
                    .width(popupWidth.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp)),
                shape = RoundedCornerShape(5),
                color = Color.Black
            ){

                // Arrangement.End pushes the close button to the right edge of the popup.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With a scale of 1.5, the button is 45dp square and is shifted 9dp left and
                    // 9dp down, away from the corner.
                    Image(
                        painter = painterResource(id = R.drawable.close_button),
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = (30 * density).dp, height = (30 * density).dp)
                            .offset(x = -(6 * density).dp, y = (6 * density).dp)
                            .clickable {
                                // This only asks the view model to clear the overlay. The shown
                                // flags are written in onDispose when this view leaves
                                // composition.
                                appViewModel.clearOverlay()
                            }
                    )
                }
                // Surface stacks its children, so this Column starts at the popup's top, under the
                // close-button row, not below it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                )
                {
                    // This top gap moves the title down past most of the close button, which is 30
                    // units tall.
                    Spacer(modifier = Modifier.height((32 * density).dp))
                    // The text is not full width, so Center alignment only affects how wrapped
                    // lines sit relative to each other.
                    Text(
                        text = stringResource(appViewModel.versionTitleId),
                        color = Color.White,
                        fontSize = (23 * density).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height((32 * density).dp))

                    Text(
                        text = stringResource(appViewModel.versionMessageId),
                        color = Color.White,
                        fontSize = (16 * density).sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Start
                    )
                    // This trailing gap acts as bottom padding, because the popup's height follows
                    // its content.
                    Spacer(modifier = Modifier.height((32 * density).dp))

                }

            }
        }
    }
}
