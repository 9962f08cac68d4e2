package com.velteno.common.network.model

import com.google.gson.annotations.SerializedName

/**
 * amount is the coin change: negative spends coins, positive credits them.
 */
data class BuyItemRequest(
    @SerializedName("item_id") val itemId: String,
    @SerializedName("amount") val amount: Int
)
