/*
 * Draws a popup-style panel: a background image and a white rounded surface of the same size, both
 * scaled from the space the parent allows, holding a pull-to-refresh list of private games. Each
 * game gets a cell followed by a divider. Pulling down launches the view model's game loading in a
 * coroutine scope tied to this composable, and the spinner follows the view model's loading flag.
 */
package ui.privategame

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.velteno.ixdaza.R
import kotlinx.coroutines.launch
import app.images.ScreenSizeChecker
import app.ui.AppViewModel

@Composable
fun PrivateGameListView(appViewModel: AppViewModel, viewModel: PrivateGameViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Remembered with no key, so it is computed once per composition and is not redone when the
    // configuration changes while the composition survives.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }

    BoxWithConstraints(modifier = Modifier.padding(vertical = 20.dp)) {
        val screenHeight = maxHeight
        // Only the height depends on device type; for a max height of 800dp this gives about
        // 551.7dp on a phone and about 533.3dp on a tablet.
        val popupFactor = if (isTablet) { 1.5f } else { 1.45f }
        val height = screenHeight.value / popupFactor
        // Width always uses 1.45, so a 400dp-wide space yields about 275.9dp.
        val width = maxWidth.value / 1.45f

        var back = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back))

        // The image is centred in the box, while the column below is aligned to the top.
        Image(
            painter = back, contentDescription = null, modifier = Modifier
                .size(
                    width = width.dp,
                    height = height.dp
                )
                .align(Alignment.Center), contentScale = ContentScale.Fit
        )

        Column(
            modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Padding comes after size, so the list sits 10dp inside the popup-sized surface.
            Surface(color = Color.White, shape = RoundedCornerShape(5), modifier = Modifier
                .size(
                    width = width.dp, height = height.dp
                )
                .padding(10.dp)) {

                // The refresh indicator shows while loadingGames is true.
                SwipeRefresh(
                    state = rememberSwipeRefreshState(viewModel.loadingGames.value),
                    onRefresh = { scope.launch{ viewModel.loadPrivateGames() } },
                ) {
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        // The index is ignored; only the game is passed to the cell.
                        itemsIndexed(viewModel.gameList.value) { _, game ->

                            PrivateGameCellView(appViewModel, viewModel, game)

                            // Drawn after every cell, including the last.
                            Divider(color = Color.Black.copy(alpha = 0.3f), thickness = 1.dp)

                        }
                    }
                }
            }
        }
    }
}
