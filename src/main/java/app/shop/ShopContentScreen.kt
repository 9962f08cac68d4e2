/*
 * Draws the shop popup as a Box of three stacked background images, with a content layer on top.
 * The content layer shows a centered white spinner while the shop view model's loading flag is
 * true. Otherwise it chooses a page from the view model's category and passes both view models to
 * that page unchanged.
 */
package app.shop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.ui.AppViewModel

object ShopContentScreen {

    /*
      ShopContentView
    */
    @Composable
    fun ShopContent(
        appViewModel: AppViewModel,
        viewModel: ShopViewModel,
    ) {
        // Two of the images load through ContextCompat.getDrawable, which needs this context.
        // rememberDrawablePainter then wraps whatever Drawable that call returns.
        val context = LocalContext.current

        /* --------------------------------------------------------------
           Background
           -------------------------------------------------------------- */
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Box children draw in declaration order, so this back layer sits underneath the
            // others. The offset moves its drawing 12dp down without changing its measured size,
            // and Crop keeps the aspect ratio by clipping whatever overflows.
            Image(
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .offset(y = 12.dp),
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                contentDescription = null
            )

            // The motif is drawn over the back layer with no offset and fills the same area.
            Image(
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                painter = painterResource(R.drawable.popup_motif),
                contentDescription = null
            )

            // The title backing is pinned to the top center at full width, lifted 10dp upward, and
            // drawn above the other two layers.
            Image(
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .offset(y = (-10).dp),
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_back)),
                contentDescription = null
            )

            /* --------------------------------------------------------------
               Content
            */
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // Page actuelle
                if (viewModel.loading.value) {
                    // While loading, the spinner takes the place of every page.
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White
                    )
                } else {
                    // Any category other than these three falls to the empty branch, which leaves
                    // only the background visible.
                    when (viewModel.category.value) {
                        ShopViewModel.ShopCategory.General -> { ShopGeneralView(appViewModel,viewModel) }
                        ShopViewModel.ShopCategory.Player -> { ShopPlayerView(appViewModel,viewModel) }
                        ShopViewModel.ShopCategory.Game -> { ShopGameView(appViewModel,viewModel) }
                        else -> {}
                    }
                }
            }
        }
    }

}
