/*
 * Shows a popup listing the players of the view model's current game in rank order, with a button
 * that calls hostGame and a close button. The list and the button column sit inside one fixed-size
 * Surface, and the popup's size is taken from the available space. When the view leaves
 * composition, it resets the view model and leaves the room, but only if the app scene at that
 * moment is PrivateGame. While the view model's starting flag is true, the button's label is
 * hidden and a spinner is shown in its place.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.core.SoundPlayer
import app.ui.AppViewModel
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import ui.player.PlayerItem
import app.ui.units.DimensionUtils.dpToPx as scaledSize

@Composable
fun PrivateGamePlayersView(appViewModel: AppViewModel,viewModel: PrivateGameViewModel) {

    val context = LocalContext.current

    // The key is a constant, so the effect is set up once when the view enters composition, and
    // its onDispose runs only when the view leaves.
    DisposableEffect(true){
        onDispose {
            // The scene is read at disposal time. When any other scene is current, neither
            // resetState nor leaveRoom is called here.
            if (appViewModel.scene.value == AppViewModel.AppScreen.PrivateGame){
                // disconnect
                viewModel.resetState()
                viewModel.leaveRoom()
            }
        }
    }


    BoxWithConstraints {
        // The popup takes 70% of the available width and 80% of the height, in dp. For example, a
        // 400 by 600 dp space gives a 280 by 480 dp popup.
        val width: Double = maxWidth.value* 0.7
        val height: Double = maxHeight.value* 0.8
        // The background image is given the same size and centering as the Surface, and FillBounds
        // stretches it to cover the Surface exactly.
        Image(rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),null,modifier = Modifier.size(width.dp, height.dp).align(Alignment.Center),contentScale = ContentScale.FillBounds)
        Surface(
            modifier = Modifier.width(width.dp).height(height.dp).align(Alignment.Center)
                .clip(RoundedCornerShape(10.dp)),
            shape = RoundedCornerShape(5),
            color = Color.Transparent
        ){
            // The large bottom padding keeps the player list clear of the button column, which is
            // drawn over the same Surface area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)
                    .padding(start = scaledSize(8).dp, end = scaledSize(8).dp, top = scaledSize(16).dp, bottom = scaledSize(60).dp)
            ){
                // When there is no current game, the column stays empty and only the button is
                // shown.
                val game = viewModel.currentGame.value
                if (game != null){
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        val players = game.players
                        // Ranks start at 1, so the first player in the list is shown with rank 1.
                        itemsIndexed(players) { index, player ->
                            PlayerItem(appViewModel, player, rank = index + 1, false)
                            Divider(color = Color.LightGray.copy(alpha = 0.3f), thickness = 1.dp)
                        }
                    }
                }
            }
            // This column is a sibling of the list column inside the Surface. Bottom arrangement
            // pins the button near the lower edge of the popup.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ){
                // The button image is painted before the padding is applied, so it stretches over
                // the padded area. The clickable area covers the padding as well.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .paint(rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)), contentScale = ContentScale.FillBounds)
                        .clickable(
                            onClick = {
                                SoundPlayer.getInstance().playButton()
                                viewModel.hostGame() }
                        )
                        .padding(top = scaledSize(10).dp, bottom = scaledSize(10).dp, start = scaledSize(32).dp, end = scaledSize(32).dp)
                ){
                    // The label stays in the layout while it is transparent, so the button keeps
                    // the label's size and the spinner is centered over it.
                    Box {
                        Text(
                            text = stringResource(R.string.JOIN),
                            fontSize = scaledSize(20).sp,
                            // the label is hidden while the progress indicator is shown
                            color = if (viewModel.starting.value){ Color.Transparent
                            } else { Color.White },
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                        if (viewModel.starting.value)
                            CircularProgressIndicator(
                                modifier = Modifier.size(scaledSize(25).dp, scaledSize(25).dp).align(Alignment.Center),
                                color = Color.White
                            )
                    }
                }

                Spacer(Modifier.height(scaledSize(8).dp))
            }
        }

        // The image is centered and then shifted by half the popup size, less a small inset, which
        // moves it to the popup's top-right corner. For a 280 by 480 popup, x is 134 and y is
        // -230.
        Image(painterResource(R.drawable.close_button),
            null,
            modifier = Modifier.align(Alignment.Center)
                .size(scaledSize(50).dp, scaledSize(50).dp)
                .offset(x = (width / 2 - 6).dp, y = -(height / 2 - 10).dp)
                .clickable(
                    onClick = {
                        SoundPlayer.getInstance().playButton()
                        viewModel.resetState()
                        appViewModel.clearOverlay()
                    }
                ),
        )
    }
}
