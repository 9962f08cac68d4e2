/*
 * Shares session tokens between installed apps whose package names start with com.velteno and that
 * carry the same signing certificate as this app. requestSessionFromPeers sends a request
 * broadcast to each such package. In a peer, onReceive answers with its stored access and refresh
 * tokens, addressed back to the package named in the "from" extra. When that response arrives,
 * onReceive stores the tokens only if this app holds neither token yet. In onReceive,
 * isPeerPackage checks the signature before either branch runs, so the "from" extra decides which
 * package is checked and answered.
 */
package com.velteno.common.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.prefs.NetworkTokenStore

class BroadcastListener : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
            // The sender identifies itself only through this extra. A missing extra gives null,
            // which isPeerPackage rejects.
            val from = intent.extras?.get("from")?.toString()

        // Discards messages sent from same app
        if(intent.action == null || from == context.packageName) { return }

        // Only exchange session tokens with peer apps signed with the same certificate
        if(!isPeerPackage(context, from)) { return }

        // Both tokens are read up front because the request branch answers with them, and the
        // response branch accepts new ones only when both are null.
        val tokenStore = NetworkTokenStore(context)
        val accessToken = tokenStore.getAccessToken()
        val refreshToken = tokenStore.getRefreshToken()

        if(intent.action == "com.velteno.BROADCAST_SESSION_REQUEST") {
            // Return session tokens if requested
            if(accessToken != null && refreshToken != null && accessToken.isNotEmpty() && refreshToken.isNotEmpty()) {
                val responseIntent = Intent()
                responseIntent.action = "com.velteno.BROADCAST_SESSION_RESPONSE"
                // Addressing the reply to the requesting package keeps other receivers registered
                // for this action from getting the tokens.
                responseIntent.setPackage(from)
                responseIntent.putExtra("access_token", accessToken)
                responseIntent.putExtra("refresh_token", refreshToken)
                responseIntent.putExtra("from", context.packageName)
                context.sendBroadcast(responseIntent)
            }
        }

        else if(intent.action == "com.velteno.BROADCAST_SESSION_RESPONSE" &&
                accessToken == null &&
                refreshToken == null
        ) {
            // Set auth tokens
            val accessTokenExtra = intent.extras?.get("access_token") as? String
            // A missing or non-string extra becomes null through as? String, and the check below
            // then stores nothing.
            val refreshTokenExtra = intent.extras?.get("refresh_token") as? String

            if (accessTokenExtra != null && refreshTokenExtra != null &&
                accessTokenExtra.isNotEmpty() && refreshTokenExtra.isNotEmpty()
            ) {
                tokenStore.setAccessToken(accessTokenExtra)
                tokenStore.setRefreshToken(refreshTokenExtra)
            }
        }
    }

    private fun isPeerPackage(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) { return false }
        // A package that is not installed does not yield SIGNATURE_MATCH, so the result is false.
        return context.packageManager.checkSignatures(context.packageName, packageName) ==
                PackageManager.SIGNATURE_MATCH
    }

    companion object {
        fun requestSessionFromPeers(context: Context) : Boolean {
            // Alert peer apps that a token is required
            val installedApps = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            val knownApps = installedApps.filter {
                it.packageName.startsWith("com.velteno") && it.packageName != context.packageName
            }

            // Packages ending in .dev stay in knownApps for the return value but get no request.
            val broadcastApps = knownApps.filter {
                !it.packageName.endsWith(".dev")
            }

            // Broadcast
            for (broadcastApp in broadcastApps) {
                val requestIntent = Intent()
                requestIntent.setAction("com.velteno.BROADCAST_SESSION_REQUEST")
                requestIntent.setPackage(broadcastApp.packageName)
                requestIntent.putExtra("from", context.packageName)
                context.sendBroadcast(requestIntent)
            }

            // For example, if com.velteno.x.dev is the only other such package installed, no
            // broadcast is sent but true is returned.
            return knownApps.isNotEmpty()
        }
    }
}
