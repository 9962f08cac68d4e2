/*
 * Gson maps one game from JSON, reading "title" into name. The master, host, players and filter
 * properties are var, so they can be changed after parsing.
 */
package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

data class Game(
    @SerializedName("id") val id: String,
    @SerializedName("title") val name: String,
    @SerializedName("master") var master: String,
    @SerializedName("host") var host: String,
    @SerializedName("slots") val slots: Int,
    @SerializedName("is_private") val isPrivate: Boolean,
    @SerializedName("players") var players: List<Player>,
    @SerializedName("filter") var filter: String
)
