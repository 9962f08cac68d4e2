/*
 * Draws the current recommendation as a tappable column with the picture over the name, and
 * composes nothing while there is none. A tap opens the store listing for the recommended package,
 * then clears the recommendation.
 */
package notification

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import app.core.RecommendationService
import app.images.ImageResources
import app.ui.AppViewModel

/**
 * The recommended game of the moment (infoState): its picture and name; a tap opens its store
 * page and clears it.
 */
@Composable
fun NotificationView(appViewModel: AppViewModel, modifier: Modifier = Modifier) {
    val reco = appViewModel.infoState.value ?: return
    val context = LocalContext.current
    val image = ImageResources.avatarRes(reco.image, context)
    Column(
        modifier = modifier.clickable {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that need not be an
            // Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${reco.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            RecommendationService.instance.clearCurrentReco()
        },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A negative resource id stands for no picture, so only the name is drawn; otherwise the
        // picture's weight gives it the height the name leaves.
        if (image >= 0) {
            Image(painter = painterResource(image), contentDescription = null, modifier = Modifier.weight(1f))
        }
        Text(reco.name, color = Color.White, maxLines = 1)
    }
}
