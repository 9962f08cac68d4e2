/*
 * Renders the join screen for the tournament held in viewModel.tournament, and draws nothing while
 * that is null. A framed panel lists the prize, the time left and the player count through
 * InfoLine. Below it, a button drawn on the knock image shows the entry price and calls
 * viewModel.register; it takes no taps while the view model's loading flag is set. The description
 * text opens the AboutTournament overlay through the app view model. Every size passes through
 * DimensionUtils.dpToPx before it becomes dp or sp.
 */
package app.tournament

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import app.ui.units.DimensionUtils
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

/**
 * The tournament before the player joins: prize, time left and player count, a join button that
 * costs the entry price in coins, and the description, which opens the tournament's info popup.
 */
@Composable
fun UnRegisteredTournamentView(appViewModel: AppViewModel, viewModel: TournamentViewModel) {
    val context = LocalContext.current
    // The early return leaves the screen empty until a tournament is set. Reading the state here
    // makes the screen recompose once one arrives.
    val tournament = viewModel.tournament.value ?: return

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            // matchParentSize makes the background take the size of the info column instead of
            // setting it.
            Image(
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds
            )
            Column(modifier = Modifier.padding(20.dp)) {
                // The panel shows the reward field, while the join button below shows the price
                // field.
                InfoLine(R.drawable.coin_3, stringResource(R.string.TOURNAMENT_PRICE_CURRENT), "${tournament.reward}")
                // The time left arrives already formatted from the view model.
                InfoLine(R.drawable.option_icon_speed, stringResource(R.string.TOURNAMENT_TIME_REMAINING), viewModel.timeLeftText)
                InfoLine(R.drawable.option_icon_emoji, stringResource(R.string.TOURNAMENT_NB_PLAYERS), tournament.playerCount.toString())
            }
        }
        // Spacing also goes through dpToPx, like every other size here.
        Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(20).dp))
        // paint comes before clickable and padding, so the button image and the tap area also
        // cover the padding. The row's size comes from the price, the coin and that padding.
        Row(
            modifier = Modifier
                .paint(
                    rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)),
                    sizeToIntrinsics = false,
                    contentScale = ContentScale.FillBounds
                )
                .clickable(enabled = !viewModel.loading.value) {
                    // Reached only while loading is false. The view checks no coin balance and
                    // calls register directly.
                    SoundPlayer.getInstance().playButton()
                    viewModel.register()
                }
                .padding(horizontal = DimensionUtils.dpToPx(32).dp, vertical = DimensionUtils.dpToPx(10).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "${tournament.price}", color = Color.White, fontSize = DimensionUtils.dpToPx(20).sp, fontFamily = FontFamily(Font(R.font.genovast)))
            Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(8).dp))
            Image(painter = painterResource(id = R.drawable.coin_3), contentDescription = null, modifier = Modifier.size(DimensionUtils.dpToPx(30).dp))
        }
        Text(
            text = stringResource(R.string.TOURNAMENT_DESC),
            color = Color.LightGray,
            fontSize = DimensionUtils.dpToPx(16).sp,
            fontFamily = FontFamily(Font(R.font.genovast)),
            modifier = Modifier.clickable {
                // The description doubles as the link to the tournament's info popup, with the
                // same button sound as the join button.
                SoundPlayer.getInstance().playButton()
                appViewModel.showOverlay(AppViewModel.AppScreen.AboutTournament)
            }
        )
    }
}

/**
 * One labelled row: icon, label and value, in that order, all in white and in the same font.
 */
@Composable
private fun InfoLine(icon: Int, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painter = painterResource(id = icon), contentDescription = null, modifier = Modifier.size(DimensionUtils.dpToPx(30).dp))
        Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(12).dp))
        Text(text = label, color = Color.White, fontSize = DimensionUtils.dpToPx(18).sp, fontFamily = FontFamily(Font(R.font.genovast)))
        Spacer(modifier = Modifier.width(DimensionUtils.dpToPx(8).dp))
        Text(text = value, color = Color.White, fontSize = DimensionUtils.dpToPx(16).sp, fontFamily = FontFamily(Font(R.font.genovast)))
    }
    // Emitted outside the Row, so it stacks vertically as a gap in the caller's column.
    Spacer(modifier = Modifier.height(DimensionUtils.dpToPx(6).dp))
}
