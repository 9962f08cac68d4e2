/*
 * Gson body for a matchmaking request. The level, title, tournament ID and filter may be null,
 * while private and slots always carry a value.
 */
package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

data class MatchMakingRequest(
    @SerializedName("level") val level: Int?,
    @SerializedName("title") val title: String?,
    @SerializedName("tournament_id") val tournamentID: String?,
    @SerializedName("private") val `private`: Boolean,
    @SerializedName("slots") val slots: Int,
    @SerializedName("filter") val filter: String?
)
