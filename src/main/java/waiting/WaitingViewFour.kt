/*
 * Draws a four-seat waiting screen over a cropped full-screen background, with the local player in
 * the top-left seat and up to three other players filling the bottom-right, bottom-left and
 * top-right seats in that order. Each of those three seats holds a pair of AnimatedVisibility
 * blocks at the same offset: a half-transparent loader while the seat is still empty, and a
 * compact profile once it is filled. The count in viewModel.players decides which block of each
 * pair is visible, and viewModel.otherPlayers supplies the profile for each seat by index. A
 * status line from the view model sits in the bottom-left corner.
 */
package waiting

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.Text
import com.velteno.ixdaza.R
import ui.common.gridloader.GridLoader as LoadingIndicator
import app.ui.units.DimensionUtils.dpToPx as scaledSize
import app.ui.AppViewModel
import app.ui.profile.ProfileCompactView

@OptIn(ExperimentalAnimationApi::class)
@Composable
fun WaitingViewFour(appViewModel: AppViewModel, viewModel: WaitingViewModel) {

    // The constraints give the available width and height, which all seat offsets below scale
    // with.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val screenWidth = this.maxWidth
        val screenHeight = this.maxHeight
        val size = scaledSize(80)
        Image(
            painter = painterResource(id = R.drawable.vs4),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // The local player's profile goes top-left, shifted up and left by the same fractions used
        // for the other seats, and is drawn only while a player value exists; its box is 2.8 times
        // as wide as it is tall.
        if (AppViewModel.instance.player.value != null) {
            Box(modifier = Modifier.size((size * 2.8).dp, size.dp).align(Alignment.Center).offset(-(screenWidth.value / 4.5).dp, -(screenHeight.value / 4.5).dp)) {
                ProfileCompactView(AppViewModel.instance.player.value!!, showCoins = false)
            }
        }
        // Seats are placed diagonally around the centre, each shifted by a fraction of the available space
        val offsetXPos = (screenWidth.value / 4.5).dp
        // For example, a 900 by 1800 dp area gives offsets of 200 dp across and 400 dp down from
        // the centre.
        val offsetYPos = (screenHeight.value / 4.5).dp

        // Seat one, bottom-right: the loader shows while players.size is at most 1, and the
        // profile below needs at least 2, so exactly one of the pair is visible for any count.
        AnimatedVisibility(
            visible = viewModel.players.size <= 1,
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
            modifier = Modifier.size(scaledSize(70).dp, scaledSize(70).dp).align(Alignment.Center).offset(offsetXPos, offsetYPos)
        ) {

            LoadingIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .alpha(0.5f),
                size = DpSize(scaledSize(70).dp, scaledSize(70).dp),
                color = Color.Transparent
            )
        }

        AnimatedVisibility(
            visible = viewModel.players.size >= 2 && viewModel.otherPlayers.size >= 1,
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
            modifier = Modifier.size((size * 2.8).dp, size.dp).align(Alignment.Center).offset(offsetXPos, offsetYPos)
        ) {
            // The content keeps composing during the exit animation after visible turns false, so
            // this guard keeps the index lookup from failing if the list has already shrunk.
            if (viewModel.otherPlayers.size >= 1) {
                ProfileCompactView(viewModel.otherPlayers[0], showCoins = false)
            }
        }



        // Seat two, bottom-left, follows the same split at a count of 2; with three players and
        // two others, seats one and two show profiles while seat three still shows its loader.
        AnimatedVisibility(
            visible = viewModel.players.size <= 2,
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
            modifier = Modifier.size(scaledSize(70).dp, scaledSize(70).dp).align(Alignment.Center).offset(-offsetXPos, offsetYPos)

        ) {
            LoadingIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .alpha(0.5f),
                size = DpSize(scaledSize(70).dp, scaledSize(70).dp),
                color = Color.Transparent
            )
        }

        AnimatedVisibility(
            visible = viewModel.players.size >= 3 && viewModel.otherPlayers.size >= 2,
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
            modifier = Modifier.size((size * 2.8).dp, size.dp).align(Alignment.Center).offset(-offsetXPos, offsetYPos)

        ) {
            if (viewModel.otherPlayers.size >= 2) {
                ProfileCompactView(viewModel.otherPlayers[1], showCoins = false)
            }
        }


        // Seat three, top-right, keeps its loader until the fourth player arrives.
        AnimatedVisibility(
            visible = viewModel.players.size <= 3,
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
            modifier = Modifier.size(scaledSize(70).dp, scaledSize(70).dp).align(Alignment.Center).offset(offsetXPos, -offsetYPos)

        ) {
            LoadingIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .alpha(0.5f),
                size = DpSize(scaledSize(70).dp, scaledSize(70).dp),
                color = Color.Transparent
            )
        }

        // The profile needs exactly four players, so a larger count leaves both this profile and
        // the loader above it hidden.
        AnimatedVisibility(
            visible = viewModel.players.size == 4 && viewModel.otherPlayers.size >= 3,
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
            modifier = Modifier.size((size * 2.8).dp, size.dp).align(Alignment.Center).offset(offsetXPos, -offsetYPos)

        ) {
            if (viewModel.otherPlayers.size >= 3) {
                ProfileCompactView(viewModel.otherPlayers[2], showCoins = false)
            }
        }
        val statusText = viewModel.statusText.value

        // The status line is inset by the same scaled amount from the left and bottom edges, using
        // the bundled font.
        Text(
            modifier = Modifier.align(Alignment.BottomStart).offset(scaledSize(10).dp, -scaledSize(10).dp),
            text = statusText,
            color = Color.White,
            fontSize = scaledSize(20).sp,
            fontFamily = FontFamily(Font(R.font.genovast))
        )
    }
}
