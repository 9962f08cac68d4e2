/*
 * Shows a full-screen black panel with one centered, localized resuming label in white. The label
 * uses the genovast font at a size scaled by DimensionUtils. The screen takes no parameters and
 * reads no state.
 */
package ui.resume

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material.Text
import androidx.compose.ui.unit.sp
import com.velteno.ixdaza.R
import app.ui.units.DimensionUtils

object ResumeScreen {

    /*    ================================
                  ResumeView
    ================================================================================  */

    @Composable
    fun ResumeView() {
        // contentAlignment centers the label horizontally and vertically inside the filled black
        // box.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // The value from scaledSize(20) is converted to sp, and TextAlign.Center only has an
            // effect if the label wraps onto several lines.
            Text(
                text = stringResource(R.string.RESUMING),
                color = Color.White,
                fontSize = DimensionUtils.scaledSize(20).sp,
                fontFamily = FontFamily(Font(R.font.genovast)),
                textAlign = TextAlign.Center
            )
        }
    }
}
