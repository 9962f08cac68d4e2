package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

/**
 * One page of a tournament leaderboard, with the player's own rank and the player count.
 */
data class TournamentRank(
    @SerializedName("players") val players: List<PlayerTournamentScore>?,
    @SerializedName("count") val count: Int?,
    @SerializedName("rank") val rank: Int?
)
