/*
 * Lays out a team scoreboard: a column of two team-colored dots on the left, and a translucent
 * panel on the right with ROUND and TOTAL columns, each showing a header above the first and
 * second team's score. All four scores come from the view model's roundScore1/2 and totalScore1/2
 * accessors, read through .value while the composable runs; the view keeps no state of its own.
 * Every size passes through scaled() before it becomes dp or sp, so spacing and text sizes follow
 * that scaling together.
 */
package ixdaza.ui.teamScore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velteno.ixdaza.R
import app.ui.theme.FeedbackColor
import gameboard.GameViewModelImpl as GameViewModel
import app.ui.units.dpToPx as scaled

/**
 * A composable function that displays the team score view.
 *
 * @param viewModel The game view model.
 * @param modifier The modifier for the composable.
 */
@Composable
fun TeamScoreView(viewModel: GameViewModel, modifier: Modifier = Modifier) {
	// The caller's modifier decides the outer size; the inner Row fills all of it.
	Box(modifier = modifier) {
		Row(
			modifier = Modifier.fillMaxSize()
		) {
			// The dots are pushed to the bottom, orange above red, in the same top-to-bottom order
			// as score 1 above score 2 in the panel; the 12 and 8 scaled spacers set their
			// vertical spacing.
			Column(
				modifier = Modifier.fillMaxHeight(),
				verticalArrangement = Arrangement.Bottom,
				horizontalAlignment = Alignment.CenterHorizontally
			) {
				Box(
					modifier = Modifier
						.size(13.scaled().dp)
						.clip(CircleShape)
						.background(FeedbackColor.TeamOrange.color)
				)
				Spacer(
					modifier = Modifier.height(12.scaled().dp)
				)
				Box(
					modifier = Modifier
						.size(13.scaled().dp)
						.clip(CircleShape)
						.background(FeedbackColor.TeamRed.color)
				)

				Spacer(
					modifier = Modifier.height(8.scaled().dp)
				)
			}
			Spacer(
				modifier = Modifier.width(8.scaled().dp)
			)
			// Box stacks its children in order, so the header band, the score Row and then the two
			// dividers are drawn on top of one another inside this rounded panel at 30% black.
			Box(
				modifier = Modifier
					.fillMaxSize()
					.clip(RoundedCornerShape(5.dp))
					.background(Color.Black.copy(alpha = 0.3f))
			) {
				// Darker header band behind the column titles
				Surface(
					modifier = Modifier
						.fillMaxWidth()
						.height(25.scaled().dp),
					color = Color.Black.copy(alpha = 0.5f)
				) { }
				// Both columns take weight 1f, so they split the panel width equally; SpaceEvenly
				// spreads each header and its two scores over the full height.
				Row(
					modifier = Modifier
						.fillMaxSize()
				) {
					Column(
						modifier = Modifier
							.fillMaxSize()
							.weight(1f),
						verticalArrangement = Arrangement.SpaceEvenly,
						horizontalAlignment = Alignment.CenterHorizontally
					) {
						Text(
							text = stringResource(R.string.ROUND),
							color = Color.White,
							fontSize = 13.scaled().sp,
							fontFamily = FontFamily(Font(R.font.genovast))
						)

						// First team's round score; the next Text shows the second team's,
						// matching the dot order.
						Text(
							text = viewModel.roundScore1().value,
							color = Color.White,
							fontSize = 14.scaled().sp,
							fontFamily = FontFamily(Font(R.font.genovast))
						)
						Text(
							text = viewModel.roundScore2().value,
							color = Color.White,
							fontSize = 14.scaled().sp,
							fontFamily = FontFamily(Font(R.font.genovast))
						)
					}
					Column(
						modifier = Modifier
							.fillMaxSize()
							.weight(1f),
						verticalArrangement = Arrangement.SpaceEvenly,
						horizontalAlignment = Alignment.CenterHorizontally
					) {
						Text(
							text = stringResource(R.string.TOTAL),
							color = Color.White,
							fontSize = 13.scaled().sp,
							fontFamily = FontFamily(Font(R.font.genovast))
						)
						// Totals follow the same first-then-second team order as the round scores.
						Text(
							text = viewModel.totalScore1().value,
							color = Color.White,
							fontSize = 14.scaled().sp,
							fontFamily = FontFamily(Font(R.font.genovast))
						)
						Text(
							text = viewModel.totalScore2().value,
							color = Color.White,
							fontSize = 14.scaled().sp,
							fontFamily = FontFamily(Font(R.font.genovast))
						)
					}
				}
				// Horizontal rule centered across the full panel width, drawn over the score
				// columns.
				Divider(
					modifier = Modifier
						.fillMaxWidth()
						.align(Alignment.Center)
						.height(1.scaled().dp)
						.padding(vertical = 12.scaled().dp),
					color = Color.White.copy(alpha = 0.3f)
				)
				// Vertical rule centered between the two equal-width columns; its top padding of
				// 25 scaled dp equals the header band height, so it starts just below the band.
				Divider(
					modifier = Modifier
						.padding(top = 25.scaled().dp)
						.fillMaxHeight()
						.align(Alignment.Center)
						.width(1.scaled().dp),
					color = Color.White.copy(alpha = 0.3f)
				)
			}
		}
	}
}
