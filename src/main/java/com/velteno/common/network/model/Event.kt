/*
 * Holds the type of an event attached to a player, which may be null.
 */
package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

data class Event(
    @SerializedName("type") val type: String?
)
