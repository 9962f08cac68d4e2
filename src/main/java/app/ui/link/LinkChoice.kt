package app.ui.link

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import app.core.AdService
import app.ui.units.DimensionUtils
import app.ui.AppViewModel
import app.ui.layout.b_2
import app.ui.layout.h_2
import app.ui.units.dpToPx

import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

import d2.t_2

import t0.c2_2

import u1.n_2
import u1.r_2

@Composable
fun LinkChoiceView(
    appViewModel: AppViewModel,
    viewModel: LinkViewModel
) {
    // Read once per composition entry and remembered; a later change in ScaleProvider does not
    // resize this screen until it leaves and re-enters composition.
    val defaultSizingFactor = remember { DimensionUtils.scaleFactor }
    val context = LocalContext.current
    Column(
        verticalArrangement = t.c_2.a.b(),
        horizontalAlignment = b_2.a.f(),
        modifier = h_2.Companion
            .padding(
                start = d2.h_2.k(16 * defaultSizingFactor),
                end = d2.h_2.k(16 * defaultSizingFactor)
            )
    ) {
        Spacer(modifier = h_2.Companion.height(d2.h_2.k(32 * defaultSizingFactor)))
        Text(
            stringResource(R.string.LINK_CHOICE_DESC),
            color = c2_2.b.j(),
            fontSize = t_2.d(17 * defaultSizingFactor),
            fontFamily = n_2.a(r_2.b(R.font.genovast, null, 0, 0, 14, null)),
            textAlign = a2.i_2.b.a()
        )
        Spacer(modifier = h_2.Companion.height(d2.h_2.k(32 * defaultSizingFactor)))
        // Both buttons are 40% of the column width; the image fills that width and the label is
        // centred over it.
        Box(
            modifier = h_2.Companion
                .fillMaxWidth(0.4f)
                .clickable {
                    // playButton() runs before the view-model action on every tap.
                    AdService.Companion.getInstance().playButton()
                    viewModel.retrieve()
                },
            contentAlignment = b_2.a.n()
        ) {
            Image(
                painter = rememberDrawablePainter(
                    androidx.core.content.a_2.getDrawable(context, R.drawable.options_selected)
                ),
                contentDescription = null,
                modifier = h_2.Companion.align(b_2.a.d()).fillMaxWidth(),
                contentScale = h1.f_2.a.b()
            )
            // Uses 17.dpToPx(), which reads the factor on every recomposition rather than the
            // remembered one; both give 17 × factor while the factor is unchanged, and neither
            // applies the spToPx damping.
            Text(
                stringResource(R.string.LINK_RETRIEVE_BUTTON),
                modifier = h_2.Companion.align(b_2.a.d()),
                color = c2_2.b.j(),
                fontSize = t_2.d(17.dpToPx()),
                fontFamily = n_2.a(r_2.b(R.font.genovast, null, 0, 0, 14, null)),
                textAlign = a2.i_2.b.a()
            )
        }
        Spacer(modifier = h_2.Companion.height(d2.h_2.k(16 * defaultSizingFactor)))
        Box(
            modifier = h_2.Companion
                .fillMaxWidth(0.4f)
                .clickable {
                    AdService.Companion.getInstance().playButton()
                    // The only differences from the retrieve button are this call and the label.
                    viewModel.override()
                },
            contentAlignment = b_2.a.n()
        ) {
            Image(
                painter = rememberDrawablePainter(
                    androidx.core.content.a_2.getDrawable(context, R.drawable.options_selected)
                ),
                contentDescription = null,
                modifier = h_2.Companion.align(b_2.a.d()).fillMaxWidth(),
                contentScale = h1.f_2.a.b()
            )
            Text(
                stringResource(R.string.LINK_OVERRIDE_BUTTON),
                modifier = h_2.Companion.align(b_2.a.d()),
                color = c2_2.b.j(),
                fontSize = t_2.d(17.dpToPx()),
                fontFamily = n_2.a(r_2.b(R.font.genovast, null, 0, 0, 14, null)),
                textAlign = a2.i_2.b.a()
            )
        }
        Spacer(modifier = h_2.Companion.height(d2.h_2.k(16 * defaultSizingFactor)))
    }
}
