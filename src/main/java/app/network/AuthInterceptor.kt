/*
 * Adds the stored token and the platform, game and app-version headers to every request, and
 * decides how OkHttp retries a rejected one. On a rejection it refreshes the session through
 * ApiClient and resends the request with the current token. If the refresh endpoint itself was
 * rejected, or the refresh returns 404, it starts a new registration and gives up.
 */
package app.network

import androidx.lifecycle.viewModelScope
import app.ui.AppViewModel
import kotlinx.coroutines.launch
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.util.Locale

/**
 * Class @{link AuthInterceptor}
 *
 * This class adds the authorization and client headers to requests and
 * re-authenticates the user when a request is rejected
 *
 **/

class AuthInterceptor : Authenticator, Interceptor {

    // region authenticator

    override fun authenticate(route: Route?, response: Response): Request? {
        // Returning null stops OkHttp from retrying, and checking the refresh URL keeps a failed
        // refresh from starting another refresh.
        if (response.request.url.toString().contains("/auth/refresh-session")) {
            AppViewModel.instance.viewModelScope.launch {
                AppViewModel.instance.register()
            }
            return null
        }
        val refreshResponse = ApiClient.getInstance().refreshResponse()
        if (refreshResponse?.code == 404) {
            AppViewModel.instance.viewModelScope.launch {
                AppViewModel.instance.register()
            }
            return null
        } else {
            val builder = response.request.newBuilder()
            ApiClient.getInstance().auth().token()?.run {
                // header replaces the Authorization already added by intercept, so the retry
                // carries only the token read after the refresh.
                builder.header("Authorization", this)
            }
            return builder.build()
        }
    }

    //endregion

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        ApiClient.getInstance().auth().token()?.run { builder.addHeader("Authorization", this) }
        builder.addHeader("Platform", "android")
        builder.addHeader("Game", "IXDAZA".lowercase(Locale.ROOT))
        builder.addHeader(
            "App-Version",
            "3.0.14".replace(".dev", "").replace(".prod", "")
        )

        return chain.proceed(builder.build())
    }


}
