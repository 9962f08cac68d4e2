/*
 * Supplies the texts for an account deletion flow as composable lambdas: a title, confirm and
 * cancel button contents, and a message. Each lambda forwards to a render function in a nested
 * object. The two button lambdas take a RowScope receiver and pass it along.
 */
package app.ui.profile

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.velteno.ixdaza.R
import app.ui.units.DimensionUtils.dpToPx as scaledSize
import androidx.compose.ui.graphics.Color

object ProfileInformationsComposables {
    /**
     * This lambda has no receiver, so it fits any slot of type () -> Unit.
     */
    val DeleteAccountLambda: @Composable () -> Unit = {
        DeleteAccountText.renderDeleteAccountText()
    }

    /**
     * The lambda's RowScope receiver is passed as the argument to the render function.
     */
    val DeleteOkLambda: @Composable RowScope.() -> Unit = {
        DeleteOkButtonContent.renderDeleteOkButton(this)
    }

    val DeleteCancelLambda: @Composable RowScope.() -> Unit = {
        DeleteCancelButtonContent.renderDeleteCancelButton(this)
    }

    /**
     * Like the title lambda, this one has no receiver.
     */
    val DeleteMessageLambda: @Composable () -> Unit = {
        DeleteMessageText.renderDeleteMessageText()
    }

    object DeleteAccountText {
        @Composable
        fun renderDeleteAccountText() {
            // Both the padding and the font size go through scaledSize, so they scale together.
            // The number from scaledSize(17) is reused directly as sp, two units larger than the
            // profile card text. Center alignment only shows when the text wraps or has spare
            // width.
            Text(
                text = stringResource(R.string.DELETE_ACCOUNT),
                modifier = Modifier.padding(Dp(scaledSize(10))),
                color = Color.White,
                fontSize = Dp(scaledSize(17)).value.sp,
                fontFamily = FontFamily(Font(R.font.genovast)),
                textAlign = TextAlign.Center
            )
        }
    }

    object DeleteOkButtonContent {
        @Composable
        fun renderDeleteOkButton(scope: androidx.compose.foundation.layout.RowScope) {
            // This follows the same pattern as the yes and no labels: the scope is received but
            // Text uses none of its modifiers.
            scope.apply {
                Text(
                    text = stringResource(R.string.DELETE_OK),
                    color = Color.White
                )
            }
        }
    }

    object DeleteCancelButtonContent {
        @Composable
        fun renderDeleteCancelButton(scope: androidx.compose.foundation.layout.RowScope) {
            // The cancel label is white text with default size and font, the same as the confirm
            // label.
            scope.apply {
                Text(
                    text = stringResource(R.string.DELETE_CANCEL),
                    color = Color.White
                )
            }
        }
    }

    object DeleteMessageText {
        @Composable
        fun renderDeleteMessageText() {
            // The message uses the default color, size and font, unlike the styled title.
            Text(text = stringResource(R.string.DELETE_MESSAGE))
        }
    }
}
