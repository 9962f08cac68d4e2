/*
 * Looks up the avatar and flag drawables by name through ImageResources and stacks them in one
 * Box. The avatar fills the box; the flag is drawn after it, so it sits on top at 35% size.
 */
package avatar

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import app.images.ImageResources
import java.util.Locale

/**
 * A player's picture with the flag of the player's country in the bottom-end corner; either image
 * is left out when no drawable carries its name.
 */
@Composable
fun PlayerAvatar(playerAvatar: String, countryCode: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val avatar = ImageResources.avatarRes(playerAvatar, context)
    // The code is lower-cased with Locale.ROOT, so FR looks up fr whatever the device locale is; a
    // null code passes an empty name.
    val flag = ImageResources.flagRes(countryCode?.lowercase(Locale.ROOT) ?: "", context)
    Box(modifier = modifier) {
        // Only a non-negative id is treated as a drawable.
        if (avatar >= 0) {
            Image(
                painter = painterResource(avatar),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).fillMaxSize()
            )
        }
        // Drawn after the avatar, so the flag overlaps its bottom-end corner.
        if (flag >= 0) {
            Image(
                painter = painterResource(flag),
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).fillMaxSize(0.35f)
            )
        }
    }
}
