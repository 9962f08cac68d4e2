package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

/**
 * gameHost is the WebSocket URL of the room the match was found or created in.
 */
data class MatchMakingResponse(
    @SerializedName("host") val gameHost: String
)
