package app.ui.update

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import app.ui.AppViewModel

/**
 * Stands in for the home buttons when the server asks for a newer app: a tap opens the app's
 * store page.
 */
@Composable
fun UpdateRequiredView(appViewModel: AppViewModel) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable {
                val context = appViewModel.context
                // FLAG_ACTIVITY_NEW_TASK is needed because the context comes from AppViewModel and
                // is not required to be an Activity.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
            },
        contentAlignment = Alignment.Center
    ) {
        Text("A new version of the app is required. Tap to update.", color = Color.White, textAlign = TextAlign.Center)
    }
}
