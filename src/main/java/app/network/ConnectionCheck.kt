package app.network

import app.ui.AppViewModel

/**
 * Class @{link ConnectionCheck}
 *
 * Makes sure the player is loaded before going online
 *
 **/
class ConnectionCheck private constructor() {

    /**
     * Fetches the player of the stored account, or registers a new one when there is none or the
     * server no longer knows it. AppViewModel.player stays null when the server cannot be reached.
     */
    suspend fun checkConnection() {
        val client = ApiClient.getInstance()
        if (client.account.isRegistered()) {
            // Only a 404 leads to registration. Any other error, or no answer at all, leaves the
            // player as it was.
            val (_, error) = client.fetchPlayer()
            if (error?.value?.httpCode == 404) AppViewModel.instance.register()
        } else {
            AppViewModel.instance.register()
        }
    }

    companion object {
        /**
         * Created on first use. Lazy's default mode is synchronized, so every caller gets the same
         * instance.
         */
        val instance: ConnectionCheck by lazy { ConnectionCheck() }
    }
}
