package ui.settings.help

import android.webkit.WebView
import android.webkit.WebViewClient

// WebViewClient that lets the WebView itself load every URL
class NoOpWebViewClient : WebViewClient() {
    /**
     * Returning false keeps link navigation inside this WebView instead of another app.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return false
    }
}
