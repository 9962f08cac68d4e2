/*
 * Holds one player's row in a tournament leaderboard: the player's picture, flag, name and colour,
 * the tournament score and the number of games played.
 */
package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

data class PlayerTournamentScore(
    @SerializedName("id") val id: String,
    @SerializedName("picture") val picture: String,
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("username") val username: String,
    @SerializedName("user_color") val userColor: String,
    @SerializedName("score") val score: Int,
    @SerializedName("game_count") val gameCount: Int
)
