/*
 * Draws a profile popup from stacked images, a title banner and an inner box whose content comes
 * from the view model's state. The inner box shows a loading view or the chosen section, plus a
 * purchase confirmation dialog while shopItem is set. Confirming launches buy on this
 * composition's coroutine scope and then clears shopItem, which closes the dialog. Other code
 * drives the view by setting isLoading, section and shopItem, all read here through .value.
 */
package app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.offset
import garbenia.FlagsView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.ui.AppViewModel
import app.ui.loading.ProfileLoadingView
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import app.images.PlayerColors
import com.velteno.ixdaza.R
import kotlinx.coroutines.launch
import androidx.compose.ui.res.stringResource

@Composable
fun ProfileContentView(appViewModel: AppViewModel, viewModel: ProfileViewModel) {
	val context = LocalContext.current
	// Coroutines started from this scope are cancelled when the view leaves composition, so a
	// pending buy can be cut short.
	val scope = rememberCoroutineScope()
	Box(
		modifier = Modifier.fillMaxSize()
	) {
		// Box draws later children on top. This background is inset 12 dp top and bottom, so the
		// full-size motif drawn next extends past it.
		Image(
			painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back)),
			contentDescription = null,
			modifier = Modifier.fillMaxSize()
				.padding(vertical = 12.dp),
			contentScale = ContentScale.FillBounds
		)
		Image(
			painter = painterResource(R.drawable.popup_motif),
			contentDescription = null,
			modifier = Modifier.fillMaxSize(),
			contentScale = ContentScale.FillBounds
		)
		// The title banner is measured 10 dp taller at the top and the bottom than the bounds it
		// takes, so it extends past both.
		Image(
			painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_back)),
			contentDescription = null,
			modifier = Modifier.fillMaxWidth()
				.align(Alignment.TopCenter)
				.layout { measurable, constraints ->
					val extra = 10.dp.roundToPx()
					// Offsetting the constraints raises both the minimum and the maximum height by
					// 2 * extra. At 10 dp = 20 px, the image is measured 40 px taller than
					// allowed.
					val placeable = measurable.measure(constraints.offset(vertical = 2 * extra))
					// The reported height is 40 px smaller, so the parent Box does not grow.
					// Placing at y = -20 makes the image overhang 20 px above and 20 px below.
					layout(placeable.width, placeable.height - 2 * extra) { placeable.place(0, -extra) }
				},
			contentScale = ContentScale.FillBounds
		)
		Box(
			modifier = Modifier.fillMaxSize()
		) {
			// The shop confirmation dialog shows over either state, and stays while its purchase loads.
			if (viewModel.isLoading.value) ProfileLoadingView(appViewModel, viewModel)
				// Confirmation dialog for the selected shop item
				if (viewModel.shopItem.value != null) {
					AlertDialog(
						onDismissRequest = {
							viewModel.shopItem.value = null
						},
						confirmButton = {
							Button(
								onClick = {
									scope.launch {
										// Read once into a local so the null check smart-casts and
										// buy receives the item that was checked.
										val shopItem = viewModel.shopItem.value
										if (shopItem != null) {
											viewModel.buy(shopItem)
										}
										// Cleared only after buy returns, and also when nothing
										// was selected, so the dialog closes in both cases.
										viewModel.shopItem.value = null
									}
								},
								colors = ButtonDefaults.buttonColors(
									backgroundColor = appViewModel.themeColor.value
								),
							) {
								Text(
									stringResource(R.string.YES),
									fontSize = 16.sp,
									textAlign = TextAlign.Center,
									color = PlayerColors.toColor("C0C0C0"),
								)
							}
						},
						dismissButton = {
							Button(
								onClick = {
									viewModel.shopItem.value = null
								},
								colors = ButtonDefaults.buttonColors(
									backgroundColor = appViewModel.themeColor.value
								),
							) {
								Text(
									stringResource(R.string.NO),
									fontSize = 16.sp,
									textAlign = TextAlign.Center,
									color = PlayerColors.toColor("C0C0C0"),
								)
							}
						},
						text = {
							Text(
								stringResource(R.string.SHOP_BUY),
								fontSize = 16.sp,
								textAlign = TextAlign.Center,
								color = PlayerColors.toColor("C0C0C0"),
								modifier = Modifier.fillMaxWidth()
									.padding(10.dp)
							)
						}
					)
				}
			if (!viewModel.isLoading.value) {
				// Sections other than the two handled below leave the inner box empty.
				when (viewModel.section.value) {
					ProfileViewModel.ProfileSection.Informations -> ProfileInformationsView(appViewModel, viewModel)
					// For Appearance, showGarbeNia() chooses between FlagsView and the regular
					// appearance view.
					ProfileViewModel.ProfileSection.Appearance -> if (viewModel.showGarbeNia().value) FlagsView(appViewModel, viewModel) else ProfileAppearanceView(appViewModel, viewModel)
					else -> Unit
				}
			}
		}
	}
}
