/*
 * Draws two stacked, tappable bars for the profile screen, one for the informations section and
 * one for appearance, and ties them to the profile view model's section state. Each bar reads
 * selectedSection to choose the selected or unselected bar image, and a tap writes that state, so
 * recomposition moves the highlight. A tap also clears the delete-account dialog flag before
 * switching. Both bars take their height from one bar bitmap decoded once and remembered.
 */
package app.ui.profile

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.core.SoundPlayer
import app.ui.units.DimensionUtils
import app.ui.AppViewModel
import app.ui.profile.ProfileViewModel.ProfileSection

/**
 * Both bars follow the same pattern, so adding a section means another Box with its own
 * ProfileSection value used in both the tap handler and the highlight check.
 */
@Composable
internal fun ProfileSectionsView(appViewModel: AppViewModel, viewModel: ProfileViewModel) {
    val context = LocalContext.current
    // Only used to size the section bars to the bar image's height
    val bitmap = remember {
        // remember has no keys, so the decode runs once and the bitmap is kept for as long as this
        // composable stays in the composition. Its pixel height, passed through
        // DimensionUtils.pxToDp, sets the height of both bars.
        BitmapFactory.decodeResource(context.resources, R.drawable.bar_unselected)
    }

    Box(
        Modifier.fillMaxWidth()
    ) {
        // The Column sets no spacing, so the two bars sit directly on top of each other.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier
                .fillMaxWidth()
                .height(DimensionUtils.pxToDp(bitmap.height).dp)
                .clickable {
                    // Each tap plays the click sound before switching, including a tap on the
                    // tab that is already selected.
                    SoundPlayer.instance.playButton()
                    // The dialog flag is cleared before the section changes, so switching sections
                    // never leaves the delete-account dialog showing.
                    viewModel.showDeleteAccountDialog.value = false
                    viewModel.selectedSection.value = ProfileSection.Informations
                }) {
                // Reading the state value here makes this bar redraw whenever either bar's tap
                // changes the section.
                if (viewModel.selectedSection.value == ProfileSection.Informations) {
                    // fillMaxSize with ContentScale.Fit scales the bar image to fit inside the box
                    // without changing its aspect ratio.
                    Image(
                        painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_selected)),
                        null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Image(
                        painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_unselected)),
                        null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
                // The Text comes after the Image inside the Box, so the label is drawn on top of
                // the bar. It is centred first and then shifted left by DimensionUtils.dp(20).
                Text(
                    text = stringResource(R.string.PROFILE_INFORMATIONS),
                    Modifier.fillMaxWidth().align(Alignment.Center).offset(x = -DimensionUtils.dp(20).dp),
                    color = Color.White,
                    fontSize = DimensionUtils.dp(20).sp,
                    fontFamily =  FontFamily(Font(R.font.genovast)),
                    textAlign = TextAlign.Center
                )
            }
            // The second bar mirrors the first but selects ProfileSection.Appearance.
            Box(Modifier
                .fillMaxWidth()
                .height(DimensionUtils.pxToDp(bitmap.height).dp)
                .clickable {
                    SoundPlayer.instance.playButton()
                    viewModel.showDeleteAccountDialog.value = false
                    viewModel.selectedSection.value = ProfileSection.Appearance
                }) {
                // At most one bar shows bar_selected, because selectedSection holds a single
                // value. If that value is neither of these two sections, both bars show as
                // unselected.
                if (viewModel.selectedSection.value == ProfileSection.Appearance) {
                    Image(
                        painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_selected)),
                        null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Image(
                        painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.bar_unselected)),
                        null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
                // The label styling and offset match the first bar's, so the two labels line up
                // vertically.
                Text(
                    text = stringResource(R.string.PROFILE_APPEARENCE),
                    Modifier.fillMaxWidth().align(Alignment.Center).offset(x = -DimensionUtils.dp(20).dp),
                    color = Color.White,
                    fontSize = DimensionUtils.dp(20).sp,
                    fontFamily =  FontFamily(Font(R.font.genovast)),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
