/*
 * Holds the body of a registration request: the device name and the country.
 */
package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("country") val country: String
)
