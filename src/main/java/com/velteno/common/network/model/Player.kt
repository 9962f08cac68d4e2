/*
 * Gson model of one player that maps snake_case keys such as country_code, user_color and ia onto
 * Kotlin properties, with credentials held alongside profile fields.
 */
package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

data class Player(
    @SerializedName("id") val id: String,
    @SerializedName("username") var username: String,
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("score") var score: Int,
    @SerializedName("picture") var picture: String,
    @SerializedName("coins") var coins: Int,
    @SerializedName("user_color") var usernameColor: String,
    @SerializedName("items") val items: List<String>?,
    @SerializedName("tournament_result") var tournamentResults: List<TournamentResult>? = null,
    @SerializedName("access_token") var accessToken: String,
    @SerializedName("refresh_token") var refreshToken: String,
    @SerializedName("email") var email: String?,
    @SerializedName("password") var password: String?,
    @SerializedName("is_waiting") var isWaiting: Boolean,
    @SerializedName("ia") var ai: Boolean,
    @SerializedName("event") var event: Event
) {
    /**
     * Each property is passed to the constructor, so the copy is a new Player whose lists and
     * event are the same objects as the original's. Reassigning a var on the copy leaves the
     * original unchanged.
     */
    fun clonePlayer(): Player {
        return Player(id, username, countryCode, score, picture, coins, usernameColor, items, tournamentResults,
            accessToken, refreshToken, email, password, isWaiting, ai, event)
    }
}
