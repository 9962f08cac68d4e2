/*
 * Shows the waiting room of a private game as a Compose screen: a popup panel listing the room's
 * players, a start button for the local master and the game's name near the top. Everything is
 * read from PrivateGameViewModel on each recomposition, so player changes, master status and the
 * filling flag redraw the view without local state. Leaving composition resets the view model, and
 * it also leaves the room if the app scene is still the private game.
 */
package ui.privategame

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.ui.units.DimensionUtils
import app.images.ScreenSizeChecker
import app.core.SoundPlayer
import app.ui.AppViewModel

/**
 * Renders one waiting room. appViewModel is passed down to each player cell and checked when the
 * view is disposed. viewModel supplies the players, master flag, filling flag and current game,
 * and it receives the allow, deny, fill and leave actions.
 */
@Composable
fun PrivateGameWaitingView(appViewModel: AppViewModel, viewModel: PrivateGameViewModel) {
    val context = LocalContext.current

    val configuration = LocalConfiguration.current
    // Because remember has no key, isTablet is computed once on first composition, and later
    // configuration changes in the same composition keep the first answer.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }

    // Leave the room when the view is disposed while still on the private game screen
    DisposableEffect(true) {
        // The constant key means this effect starts once and disposes only when the view leaves
        // composition. resetState runs every time, before the scene check decides whether
        // leaveRoom is also called.
        onDispose {
            viewModel.resetState()
            if (appViewModel.scene.value == AppViewModel.AppScreen.PrivateGame) {
                viewModel.leaveRoom()
            }
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {

        // Panel size scales with the available space. For example, an 800 by 580 dp box gives a
        // 500 by 400 dp panel, shared by the background image and the Surface below.
        val width = maxWidth / 1.6f
        val height = maxHeight / 1.45f
        // The background image is centred on the Box on its own, while the Surface is centred as
        // part of the Column's stacked content.
        Image(
            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
            contentDescription = null,
            modifier = Modifier
                .size(width = width, height = height)
                .align(Alignment.Center),
            contentScale = ContentScale.FillBounds
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(16).dp))

            Surface(
                modifier = Modifier.size(width = width, height = height),
                shape = RoundedCornerShape(5),
                color = Color.White
            ) {
                // Tablets get larger top and bottom insets (70 and 50 dp against 30 and 10 dp),
                // keeping rows clear of the popup art's edges.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(
                            start = 10.dp,
                            top = if (isTablet) 70.dp else 30.dp,
                            end = 10.dp,
                            bottom = if (isTablet) 50.dp else 10.dp
                        )
                ) {
                    val playersList = viewModel.players
                    // The index is ignored. Each player produces one cell followed by a divider,
                    // so the last row also ends with a divider.
                    itemsIndexed(playersList) { _, player ->

                        PrivateGamePlayerCell(
                            appViewModel = appViewModel,
                            player = player,
                            showButtons = viewModel.isLocalPlayerMaster,
                            didAccept = {
                                viewModel.allowPlayer(player.id)
                            },
                            didRefuse = {
                                viewModel.denyPlayer(player.id)
                            })

                        // The divider is black at 30 percent alpha, so it shows as a light grey
                        // line on the white Surface.
                        Divider(
                            color = Color.Black.copy(alpha = 0.3f),
                            thickness = 1.dp
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(16).dp))

            // Only the room master sees the start button. Other players see just the list and the
            // title.
            if (viewModel.isLocalPlayerMaster) {
                // sizeToIntrinsics = false with FillBounds stretches the button art to whatever
                // size the padding and text give the Row, instead of letting the drawable set the
                // size.
                Row(
                    modifier = Modifier
                        .paint(
                            rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)),
                            sizeToIntrinsics = false,
                            contentScale = ContentScale.FillBounds
                        )
                        .clickable(onClick = {
                            SoundPlayer.getInstance().playButton()
                            viewModel.fillSlots()
                        })
                        .padding(
                            start = DimensionUtils.dpToPx(32).dp,
                            top = DimensionUtils.dpToPx(10).dp,
                            end = DimensionUtils.dpToPx(32).dp,
                            bottom = DimensionUtils.dpToPx(10).dp
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The Box stacks the spinner on top of the label. When filling is true, the
                    // label turns white and a grey spinner is centred over it.
                    Box {
                        Text(
                            text = stringResource(id = R.string.PRIVATE_ROOM_START),
                            color = if (viewModel.filling.value) Color.White else Color.Gray,
                            fontSize = DimensionUtils.dpToPx(20).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                        if (viewModel.filling.value) {
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .size(DimensionUtils.dpToPx(25).dp, DimensionUtils.dpToPx(25).dp)
                                    .align(Alignment.Center),
                                color = Color.Gray
                            )
                        }
                    }
                }
            }
        }

        // The title row fills the width at the top of the Box, and its text is pushed down by 75
        // dp on tablets or 35 dp on phones. The offset moves only where the text is drawn, not the
        // row's layout.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty string is shown while currentGame is null, so the row keeps its place until
            // a game is loaded.
            Text(
                text = viewModel.currentGame.value?.name ?: "",
                modifier = Modifier.offset(y = if (isTablet) 75.dp else 35.dp),
                color = Color.Gray,
                fontSize = DimensionUtils.dpToPx(20).sp,
                fontFamily = FontFamily(Font(R.font.genovast))
            )
        }
    }
}
