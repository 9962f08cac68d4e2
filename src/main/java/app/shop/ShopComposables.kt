/*
 * Holds two composable lambdas that draw the localized yes and no labels in white text.
 */
package app.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.velteno.ixdaza.R

object ShopComposables {
    /**
     * The RowScope receiver matches the content slot type of Material buttons, so this can be
     * passed directly as a button's content.
     */
    val yesButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.YES),
            color = Color.White
        )
    }

    val noButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.NO),
            color = Color.White
        )
    }

}
