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
import app.ui.textfield.RoundedTextField
import app.ui.units.dpToPx
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

/**
 * Vue Compose de la liaison via email/mot de passe.
 *
 * Affiche les champs email et mot de passe avec nettoyage en temps réel,
 * puis un bouton de validation. Les callbacks sont délégués à
 * [LinkViewModel].
 *
 * @param appViewModel VM applicatif transmis aux champs de saisie.
 * @param viewModel Etat et logique de liaison des identifiants.
 */
@Composable
fun LinkDefaultView(appViewModel: AppViewModel, viewModel: LinkViewModel) {
    val context = LocalContext.current

    // Read once and kept for the life of this composition, so a later change to
    // DimensionUtils.scaleFactor is not picked up here. With a ratio of 1.5, the 16 base gives
    // 24dp of side padding and 25.5sp text.
    val ratio: Float = remember { DimensionUtils.scaleFactor }
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = (16 * ratio).dp, end = (16 * ratio).dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(id = R.string.LINK_DESC),
            fontSize = (17 * ratio).sp,
            textAlign = TextAlign.Start,
            color = Color.White,
            fontFamily = FontFamily(Font(R.font.genovast))
        )
        Spacer(modifier = Modifier.height((16 * ratio).dp))
        RoundedTextField(
            appViewModel = appViewModel,
            value = viewModel.email.value,
            hint = stringResource(id = R.string.LINK_EMAIL),
            color = Color.White,
            modifier = Modifier.fillMaxWidth(0.6f),
            // Email en minuscules, sans espaces
            valueDidChange = { viewModel.email.value = it.lowercase().filter { char -> !char.isWhitespace() } }
        )
        Spacer(modifier = Modifier.height((16 * ratio).dp))
        // Only whitespace is removed, and case is kept as typed.
        RoundedTextField(
            appViewModel = appViewModel,
            value = viewModel.password.value,
            hint = stringResource(id = R.string.LINK_PASSWORD),
            color = Color.White,
            modifier = Modifier.fillMaxWidth(0.6f),
            // Mot de passe sans espaces
            valueDidChange = { viewModel.password.value = it.filter { char -> !char.isWhitespace() } }
        )
        Spacer(modifier = Modifier.height((16 * ratio).dp))
        // The whole box is the tap target, and each tap calls link() directly. Nothing in this
        // view checks the field contents first.
        Box(
            modifier = Modifier.fillMaxWidth(0.4f).clickable { viewModel.link() }
        ) {
            Image(
                painter = rememberDrawablePainter(drawable = ContextCompat.getDrawable(context, R.drawable.options_selected)),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // The size comes from dpToPx rather than from ratio; both apply DimensionUtils.scaleFactor,
            // so this label scales the way the description text does.
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = stringResource(id = R.string.LINK_BUTTON),
                fontSize = 17.dpToPx().sp,
                textAlign = TextAlign.Center,
                color = Color.White,
                fontFamily = FontFamily(Font(R.font.genovast))
            )
        }
    }
}
