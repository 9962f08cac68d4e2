/*
 * Holds one shop entry: its id, price, bought flag and mutable SkuDetails.
 */
package app.shop

import com.android.billingclient.api.SkuDetails

data class ShopItem(
    val id: String,
    val price: Int,
    val isBought: Boolean,
    var details: SkuDetails? = null
)
