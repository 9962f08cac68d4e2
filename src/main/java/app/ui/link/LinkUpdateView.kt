/*
 * Shows the form for updating a linked account, built from the player held in the app view model.
 * While a player exists it shows a description containing the player's email, an email field, a
 * password field and a button. Each field writes its cleaned-up text back into the LinkViewModel
 * state, and the button calls viewModel.update(). The fields then display whatever that state
 * holds. Text sizes and spacing are multiplied by a scale factor that is read once.
 */
package app.ui.link

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.ui.AppViewModel
import app.ui.textfield.RoundedTextField
import app.ui.units.DimensionUtils
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

@Composable
fun LinkUpdateView(appViewModel: AppViewModel, viewModel: LinkViewModel) {
    // Because this is wrapped in remember, the scale factor is read when the composable first
    // enters composition. Later changes to DimensionUtils.scaleFactor are ignored until the view
    // leaves composition and comes back.
    val scaleFactor = remember { DimensionUtils.scaleFactor }
    val context = LocalContext.current
    val editTextColor = Color.White

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp * scaleFactor, end = 16.dp * scaleFactor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When there is no player, the column stays empty and none of the fields or the button are
        // drawn.
        appViewModel.player.value?.let { player ->
            Text(
                text = stringResource(R.string.UNLINK_DESC, player.email ?: ""),
                color = editTextColor,
                fontSize = 17.sp * scaleFactor,
                fontFamily = FontFamily(Font(R.font.genovast)),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(8.dp * scaleFactor))

            RoundedTextField(
                appViewModel,
                viewModel.email.value,
                stringResource(R.string.LINK_EMAIL),
                editTextColor,
                Modifier.fillMaxWidth(0.5f),
                valueDidChange = { newValue ->
                    viewModel.email.value = newValue.lowercase().filterNot { it.isWhitespace() }
                }
            )
            Spacer(modifier = Modifier.height(8.dp * scaleFactor))

            RoundedTextField(
                appViewModel,
                viewModel.password.value,
                stringResource(R.string.LINK_PASSWORD),
                editTextColor,
                Modifier.fillMaxWidth(0.5f),
                valueDidChange = { newValue ->
                    viewModel.password.value = newValue.filterNot { it.isWhitespace() }
                }
            )
            Spacer(modifier = Modifier.height(8.dp * scaleFactor))

            Box(
                modifier = Modifier
                    .fillMaxWidth(0.4f)
                    .clickable { viewModel.update() },
                contentAlignment = Alignment.Center
            ) {
                // The image is pinned to the start edge and fills the box's height. Its width
                // therefore follows from that height and the drawable's aspect ratio under
                // ContentScale.Fit.
                Image(
                    painter = rememberDrawablePainter(drawable = ContextCompat.getDrawable(context, R.drawable.options_selected)),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight(),
                    contentScale = ContentScale.Fit
                )

                Text(
                    text = stringResource(R.string.LINK_BUTTON),
                    modifier = Modifier.align(Alignment.CenterStart),
                    color = editTextColor,
                    fontSize = DimensionUtils.dpToPx(17).sp,
                    fontFamily = FontFamily(Font(R.font.genovast)),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
