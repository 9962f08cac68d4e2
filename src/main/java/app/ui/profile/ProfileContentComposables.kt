/*
 * Holds ready-made composable lambdas for the labels of yes, no and shop-buy buttons. Each lambda
 * only forwards to a render function in a nested object that shows one localized string.
 */
package app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material.Text
import androidx.compose.ui.res.stringResource
import com.velteno.ixdaza.R
import androidx.compose.ui.graphics.Color

object ProfileContentComposables {
    /**
     * The RowScope receiver gives this lambda the shape of a Material Button content slot. The
     * lambda passes that scope on to the render function.
     */
    val YesButtonLambda: @Composable RowScope.() -> Unit = {
        YesButtonContent.renderYesButton(this)
    }

    val NoButtonLambda: @Composable RowScope.() -> Unit = {
        NoButtonContent.renderNoButton(this)
    }

    val ShopBuyLambda: @Composable () -> Unit = {
        ShopBuyButtonContent.renderShopBuyButton()
    }

    object YesButtonContent {
        @Composable
        fun renderYesButton(scope: androidx.compose.foundation.layout.RowScope) {
            // The scope.apply call only puts RowScope in receiver position. The Text inside uses
            // no RowScope modifier, so it renders the same as it would without the scope.
            scope.apply {
                Text(
                    text = stringResource(R.string.YES),
                    color = Color.White
                )
            }
        }
    }

    object NoButtonContent {
        @Composable
        fun renderNoButton(scope: androidx.compose.foundation.layout.RowScope) {
            scope.apply {
                Text(
                    text = stringResource(R.string.NO),
                    color = Color.White
                )
            }
        }
    }

    object ShopBuyButtonContent {
        @Composable
        fun renderShopBuyButton() {
            // No color is set here, so this label takes the ambient content color, unlike the
            // white yes and no labels.
            Text(text = stringResource(R.string.SHOP_BUY))
        }
    }
}
