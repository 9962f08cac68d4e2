package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

/**
 * One page of the players' leaderboard, with the player's own rank and the player count.
 */
data class Leaderboard(
    @SerializedName("players") val players: List<Player>?,
    @SerializedName("count") val count: Int?,
    @SerializedName("rank") val rank: Int?
)
