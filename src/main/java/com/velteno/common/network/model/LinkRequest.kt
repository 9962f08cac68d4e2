package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

/**
 * mode is null for a first attempt, then "override", "retrieve" or "update".
 */
data class LinkRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("mode") val mode: String?
)
