/*
 * Pairs a winning Player with a tournament score that may be null.
 */
package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

data class TournamentWinner(
    @SerializedName("player") val player: Player,
    @SerializedName("score") val score: PlayerTournamentScore?
)
