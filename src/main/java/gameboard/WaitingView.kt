package gameboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.ui.units.DimensionUtils
import com.velteno.ixdaza.R
import game.Game
import kotlinx.coroutines.delay

/**
 * The game screen's wait for the other players, over the dimmed table. The host waits here when the
 * game is over; nothing more comes from the room then, so it gives way to the final score.
 */
@Composable
fun WaitingView() {
    // Keyed on a constant, so it runs once each time the view enters composition. Leaving
    // composition earlier cancels the switch.
    LaunchedEffect(true) {
        // After 2000 ms, waiting ends and the final score shows. With no registered view model,
        // nothing changes.
        delay(2000)
        Game.instance.viewModel?.let {
            it.waiting.value = false
            it.gameOver.value = true
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)), contentAlignment = Alignment.Center) {
        Text(
            stringResource(R.string.WAITING_OTHERS),
            color = Color.White,
            fontSize = DimensionUtils.scaledSize(20).sp,
            fontFamily = FontFamily(Font(R.font.genovast))
        )
    }
}
