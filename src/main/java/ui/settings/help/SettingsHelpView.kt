/*
 * Builds the help screen: a title bar drawable with the title image over it, then the help content
 * from SettingsHelpNormalView, which renders its HTML through HtmlView. The title image is decoded
 * as a bitmap only to set the bar's width. One ScreenSizeChecker.isTablet result sets both the
 * bar's upward offset and the content's top padding, which keeps the two apart.
 */
package ui.settings.help

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import app.images.ImageResources
import app.ui.units.DimensionUtils
import app.images.ScreenSizeChecker
import app.settings.SettingsViewModel
import app.ui.AppViewModel
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

object SettingsHelpView {
    @Composable
    fun Content(appViewModel: AppViewModel, settingsViewModel: SettingsViewModel) {
        val context = LocalContext.current
        // Remembered so the resource is decoded once per entry into composition. Its pixel width,
        // converted by DimensionUtils.pxToDp, sets the title bar width.
        val rabbitBitmap = remember { BitmapFactory.decodeResource(context.resources, ImageResources.instance.titleImageId()) }
        val configuration = LocalConfiguration.current
        // Remembered without a key, so the first result is kept even if the configuration changes
        // later. When it is true, the bar moves up 18dp and the content starts 80dp down;
        // otherwise these are 13dp and 50dp.
        val isSmallScreen = remember { ScreenSizeChecker.isTablet(configuration) }

        Box(modifier = Modifier.fillMaxSize()) {
            // Title bar, as wide as the scaled title image
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .width(DimensionUtils.pxToDp(rabbitBitmap.width).dp)
                    .offset(y = (if (isSmallScreen) -18 else -13).dp)
            ) {
                // The bar fills the Box width and scales with Fit to keep its proportions.
                Image(
                    painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_bar)),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart),
                    contentScale = ContentScale.Fit
                )
                // Both images align to CenterStart and are drawn in order, so the title image sits
                // over the bar, shifted 3dp down.
                Image(
                    painter = painterResource(ImageResources.instance.titleImageId()),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.CenterStart).offset(y = 3.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // Help content below the title bar
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = (if (isSmallScreen) 80 else 50).dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SettingsHelpNormalView.Content(appViewModel, settingsViewModel)
            }
        }
    }

    @Composable
    fun HtmlView(html: String, modifier: Modifier = Modifier) {
        // The factory runs only when the WebView is created, and there is no update block, so a
        // new html value is not loaded into an existing WebView.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // A colour value of zero is fully transparent, so the screen behind shows
                    // through wherever the HTML sets no background.
                    setBackgroundColor(0) // Transparent
                    // Its shouldOverrideUrlLoading returns false, so tapped links load inside this
                    // WebView rather than going to another app.
                    webViewClient = NoOpWebViewClient()
                    // Loaded as text with its charset rather than as URL data, so a '#', a '%' or
                    // accented French text shows as written.
                    loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }
            },
            modifier = modifier
        )
    }
}
