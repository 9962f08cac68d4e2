package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

/**
 * endAt is in seconds since the epoch.
 */
data class Tournament(
    @SerializedName("id") val id: String,
    @SerializedName("price") val price: Int,
    @SerializedName("is_registered") var isRegistered: Boolean,
    @SerializedName("end_at") val endAt: Long,
    @SerializedName("reward") val reward: Int,
    @SerializedName("game_count") val gameCount: Int,
    @SerializedName("max_game_count") val maxGameCount: Int,
    @SerializedName("player_count") val playerCount: Int
)
