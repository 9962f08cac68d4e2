/*
 * Draws the team score view at a fixed scaled size over a 40% black layer that fills the screen. A
 * tap sets the game view model's showTable to false.
 */
package ec

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ui.AppViewModel
import app.ui.units.DimensionUtils
import ixdaza.ui.teamScore.TeamScoreView
import gameboard.GameViewModelImpl as GameViewModel

/** The score table over a dimmed table; a tap anywhere closes it. */
@Composable
fun TableView(appViewModel: AppViewModel, gameViewModel: GameViewModel) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable { gameViewModel.showTable.value = false },
        contentAlignment = Alignment.Center
    ) {
        // 340 by 152 goes through DimensionUtils.dp, so the score view is sized by the same screen
        // factor as the other screens.
        TeamScoreView(gameViewModel, Modifier.size(DimensionUtils.dp(340).dp, DimensionUtils.dp(152).dp))
    }
}
