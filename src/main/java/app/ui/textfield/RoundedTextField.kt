/*
 * Draws a single-line text field over a stretched background image, with white text in the bundled
 * font. The field is controlled: it shows only the value passed in and reports each edit through
 * valueDidChange, so the caller must store the new string and pass it back for typing to appear.
 * Pressing Done on the keyboard clears focus, which ends editing.
 */
package app.ui.textfield

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.images.ScreenSizeChecker
import app.ui.units.DimensionUtils
import app.ui.AppViewModel
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

@Composable
fun RoundedTextField(
    appViewModel: AppViewModel,
    value: String,
    hint: String?,
    color: Color,
    modifier: Modifier = Modifier,
    valueDidChange: (String) -> Unit
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val focusManager = LocalFocusManager.current
    // Tablets get 20 dp of horizontal padding inside the background image, phones 4 dp.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }
    val fontFamily = FontFamily(Font(R.font.genovast))

    Box(
        modifier = modifier
    ) {
        // FillBounds stretches the drawable to fill the image bounds, which take the box's full
        // width, ignoring aspect ratio, so the outline fits any width set by the caller's
        // modifier.
        Image(
            painter = rememberDrawablePainter(
                ContextCompat.getDrawable(context, R.drawable.textfeild_unselected)
            ),
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
            contentScale = ContentScale.FillBounds
        )

        // Both indicator colours are transparent, so the background image supplies the only
        // visible border.
        TextField(
            value = value,
            onValueChange = { valueDidChange(it) },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(
                    start = (if (isTablet) 20 else 4).dp,
                    end = (if (isTablet) 20 else 4).dp
                ),
            enabled = true,
            readOnly = false,
            textStyle = TextStyle(
                fontSize = DimensionUtils.scaled(17).sp,
                fontFamily = fontFamily
            ),
            label = null,
            placeholder = {
                if (hint != null) {
                    // Material shows the placeholder only while value is empty, and with a null
                    // hint nothing appears; its size matches the typed text at 17 scaled sp.
                    Text(
                        text = hint,
                        color = Color.White,
                        fontSize = DimensionUtils.scaled(17).sp,
                        fontFamily = fontFamily,
                        textAlign = TextAlign.Center
                    )
                }
            },
            leadingIcon = null,
            trailingIcon = null,
            isError = false,
            visualTransformation = androidx.compose.ui.text.input.VisualTransformation.None,
            keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { focusManager.clearFocus() }
            ),
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                textColor = Color.White,
                cursorColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}
