/*
 * Shows the outcome of a link attempt held in viewModel.result, then a button that calls
 * viewModel.initForm() to go back to the form. A message appears only for SUCCESS or
 * BAD_CREDENTIALS. A null or other result leaves the message slot empty, but the spacers and the
 * button still render. All sizes come from DimensionUtils.scaleFactor, read once per composition.
 */
package app.ui.link

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import app.ui.units.DimensionUtils
import app.ui.AppViewModel
import app.ui.units.dpToPx
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

/**
 * Vue Compose affichant le résultat de l'opération de liaison.
 *
 * Présente soit un message de succès, soit un message d'erreur lié aux
 * identifiants invalides, puis un bouton "OK" permettant de revenir à
 * l'état initial du formulaire via [LinkViewModel.initForm].
 *
 * @param appViewModel VM applicatif.
 * @param viewModel Etat et logique du flux de liaison.
 */
@Composable
fun LinkResultView(appViewModel: AppViewModel, viewModel: LinkViewModel) {
    // The context is needed only to load the button's background drawable through
    // ContextCompat.getDrawable.
    val context = LocalContext.current

    // The ratio is remembered, so a later change to scaleFactor is not picked up while this view
    // stays composed. With a ratio of 2, the side padding is 32dp, each spacer is 64dp and the
    // message text is 34sp.
    val ratio: Float = remember { DimensionUtils.scaleFactor }
    Column(
        modifier = Modifier.padding(start = (16 * ratio).dp, end = (16 * ratio).dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height((32 * ratio).dp))
        // When result is null, the let block is skipped, and the two spacers alone put 64 times
        // ratio dp between the top and the button.
        viewModel.result.value?.let { result ->
            when (result) {
                LinkViewModel.LinkResult.SUCCESS -> {
                    Text(
                        text = stringResource(id = R.string.LINK_SUCCESS),
                        fontSize = (17 * ratio).sp,
                        textAlign = TextAlign.Center,
                        color = Color.White,
                        fontFamily = FontFamily(Font(R.font.genovast))
                    )
                }
                // The else branch below covers every other LinkResult value, so those results show
                // no message.
                LinkViewModel.LinkResult.BAD_CREDENTIALS -> {
                    Text(
                        text = stringResource(id = R.string.LINK_WRONG_CREDENTIAL), fontSize = (17 * ratio).sp, textAlign = TextAlign.Center,
                        color = Color.White,
                        fontFamily = FontFamily(Font(R.font.genovast))
                    )
                }
                else -> {}
            }
        }
        Spacer(modifier = Modifier.height((32 * ratio).dp))
        // The whole box is the tap target, 40 percent of the available width, and tapping it
        // resets the flow through initForm.
        Box(
            modifier = Modifier.fillMaxWidth(0.4f).clickable { viewModel.initForm() }
        ) {
            // FillBounds stretches the drawable to the box without keeping its aspect ratio. The
            // null description leaves the label as the only text for accessibility.
            Image(
                painter = rememberDrawablePainter(drawable = ContextCompat.getDrawable(context, R.drawable.options_selected)),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // The label is a fixed "OK" rather than a string resource, so it is not translated.
            // Its size comes from dpToPx, which also applies scaleFactor.
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = "OK",
                fontSize = 17.dpToPx().sp,
                textAlign = TextAlign.Center,
                color = Color.White,
                fontFamily = FontFamily(Font(R.font.genovast))
            )
        }
    }
}
