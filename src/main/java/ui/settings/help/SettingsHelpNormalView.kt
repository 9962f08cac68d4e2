/*
 * Picks the bundled help HTML by the language of the first device locale and shows it in a WebView
 * through SettingsHelpView.HtmlView, inside a transparent full-size Surface.
 * SettingsHelpView.Content places this below its title bar, and its Column supplies the top
 * spacing, so only the sides and bottom are padded here.
 */
package ui.settings.help

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.os.ConfigurationCompat
import app.ui.units.DimensionUtils.dpToPx as scaled
import app.settings.SettingsViewModel
import app.ui.AppViewModel

object SettingsHelpNormalView {
    @Composable
    fun Content(appViewModel: AppViewModel, settingsViewModel: SettingsViewModel) {
        val context = LocalContext.current
        val locales = ConfigurationCompat.getLocales(context.resources.configuration)
        // An empty locale list gives a null first entry, which falls back to "en". Only "fr"
        // selects French, so fr-CA gets help_fr.html while "de" gets help_en.html.
        val language = locales[0]?.language ?: "en"

        // The help page is bundled as HTML, in French or English depending on the device language
        val htmlContent = if (language == "fr") {
            {}.javaClass.getResource("/assets/help_fr.html").readText()
        } else {
            {}.javaClass.getResource("/assets/help_en.html").readText()
        }

        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = scaled(20).dp,
                    end = scaled(20).dp,
                    bottom = scaled(20).dp),
            color = Color.Transparent
        ) {
            SettingsHelpView.HtmlView(
                html = htmlContent,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
