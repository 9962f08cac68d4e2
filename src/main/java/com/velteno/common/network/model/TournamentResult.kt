/*
 * Holds a player's result in a finished tournament: rank, score and reward, the tournament itself
 * and its winners.
 */
package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

data class TournamentResult(
    @SerializedName("rank") val rank: Int,
    @SerializedName("score") val score: Int,
    @SerializedName("reward") val reward: Int,
    @SerializedName("tournament") val tournament: Tournament,
    @SerializedName("winners") val winners: List<TournamentWinner>
)
