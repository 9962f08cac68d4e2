/*
 * Shows a Google Mobile Ads banner of the given size and ad unit id inside a Compose AndroidView
 * sized to the banner's width and height in dp. Nothing is rendered while the ad manager reports
 * that ads have been removed.
 */
package ui.ads

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.core.InterstitialAdManager as AdManager
import app.ui.AppViewModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun BannerView(appViewModel: AppViewModel, size: AdSize, id: String) {

    // no display if ads have been removed
    if (!AdManager.getInstance().isAdsRemoved()) {
        AndroidView(
            modifier = Modifier.size(size.width.dp, size.height.dp),

            factory = { context ->
                AdView(context).apply {
                    adSize = size
                    adUnitId = id
                    // The AndroidView factory runs only when the view is first created, so the ad
                    // request is sent once per created banner rather than on every recomposition.
                    loadAd(AdRequest.Builder().build())
                }
            },
        )
    }
}
