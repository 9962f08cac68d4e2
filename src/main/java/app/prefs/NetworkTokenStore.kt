/*
 * Stores access and refresh tokens as strings in the private "NETWORK" SharedPreferences file.
 * hasTokens requires both tokens to be present, so a single stored token counts as none, and
 * clearTokens removes both through two separate asynchronous edits.
 */
package app.prefs

import android.content.Context

class NetworkTokenStore(private val context: Context) {

	private val prefs = context.getSharedPreferences("NETWORK", Context.MODE_PRIVATE)

	fun getAccessToken(): String? {
		return prefs.getString("ACCESS_TOKEN", null)
	}

	fun getRefreshToken(): String? {
		return prefs.getString("REFRESH_TOKEN", null)
	}

	fun setAccessToken(token: String) {
		prefs.edit().putString("ACCESS_TOKEN", token).apply()
	}

	fun setRefreshToken(token: String) {
		prefs.edit().putString("REFRESH_TOKEN", token).apply()
	}

	fun clearTokens() {
		prefs.edit().remove("ACCESS_TOKEN").apply()
		prefs.edit().remove("REFRESH_TOKEN").apply()
	}

	fun hasTokens(): Boolean {
		return getAccessToken() != null && getRefreshToken() != null
	}
}
