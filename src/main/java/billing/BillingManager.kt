/*
 * Connects a single BillingClient when needed, queries the listed in-app products and starts the
 * store's purchase flow. The store reports results to onPurchasesUpdated, which consumes every
 * purchased item and then reads the player again from the server. One pending onDone callback is
 * kept between launchPurchase and the end of the flow.
 */
package billing

import android.app.Activity
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import app.ui.AppViewModel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.launch

/**
 * Play Billing for the shop's store products. Ids are "<game>.shop.<kind>.<n>", where n is the
 * month count of an ad removal or the coin amount of a pack. A purchase is consumed, so it can be
 * bought again; the server credits it and the player is read again.
 */
class BillingManager private constructor() : PurchasesUpdatedListener {

    /**
     * Queried as INAPP products, the type used for items that are consumed after purchase.
     */
    private val skus = listOf(
        "ixdaza.shop.ads.1", "ixdaza.shop.ads.3", "ixdaza.shop.ads.6", "ixdaza.shop.ads.12",
        "ixdaza.shop.coins.1000", "ixdaza.shop.coins.5000", "ixdaza.shop.coins.10000"
    )

    private var client: BillingClient? = null
    /**
     * Holds one callback at a time, so a second launch before the first ends replaces the first
     * one's callback.
     */
    private var onPurchaseDone: (() -> Unit)? = null

    /**
     * Reuses a ready client. Otherwise it builds a new one and stores it before connecting, so
     * callers read it through client once onReady runs.
     */
    private fun connect(onReady: (Boolean) -> Unit) {
        val current = client
        if (current != null && current.isReady) {
            onReady(true)
            return
        }
        val newClient = BillingClient.newBuilder(AppViewModel.instance.context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        client = newClient
        newClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                onReady(result.responseCode == BillingClient.BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() {
                // Clearing the client makes the next connect build a fresh one. A failed setup
                // leaves it set but not ready, which also leads to a rebuild.
                client = null
            }
        })
    }

    /**
     * Answers with the store's products, or an empty list when the store can't be reached.
     */
    fun querySkuDetails(callback: (List<SkuDetails>) -> Unit) {
        connect { ready ->
            val current = client
            if (!ready || current == null) {
                callback(emptyList())
                return@connect
            }
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            // Null details from the store become an empty list; the BillingResult is ignored.
            current.querySkuDetailsAsync(params) { _, details ->
                callback(details ?: emptyList())
            }
        }
    }

    /**
     * Starts the store's purchase flow; onDone runs once the flow ends, whatever its outcome.
     */
    fun launchPurchase(item: SkuDetails, activity: Activity, onDone: () -> Unit) {
        connect { ready ->
            val current = client
            if (!ready || current == null) {
                onDone()
                return@connect
            }
            // Stored before the flow is launched, so onPurchasesUpdated can run the callback
            // later.
            onPurchaseDone = onDone
            val params = BillingFlowParams.newBuilder().setSkuDetails(item).build()
            val result = current.launchBillingFlow(activity, params)
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                // The flow did not start, so the callback runs right away.
                finishPurchase()
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Purchases that are still pending are left out, and the flow ends without consuming them.
        val bought = purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val current = client
        if (result.responseCode != BillingClient.BillingResponseCode.OK || bought.isNullOrEmpty() || current == null) {
            finishPurchase()
            return
        }
        // Counts down the consume callbacks; their results are ignored. Example: with 2 purchases,
        // left goes 2, 1, 0, and only the last callback reloads the player and ends the flow.
        var left = bought.size
        for (purchase in bought) {
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            current.consumeAsync(params) { _, _ ->
                left -= 1
                if (left == 0) {
                    reloadPlayer()
                    finishPurchase()
                }
            }
        }
    }

    private fun reloadPlayer() {
        val appViewModel = AppViewModel.instance
        // Runs in AppViewModel's scope, so the reload is tied to that view model and not to this
        // singleton.
        appViewModel.viewModelScope.launch {
            val (player, _) = ApiClient.getInstance().fetchPlayer()
            if (player != null) appViewModel.player.value = player
            // Runs even when the fetch returned no player.
            appViewModel.applyNoAdsEntitlement()
        }
    }

    private fun finishPurchase() {
        val done = onPurchaseDone
        // Cleared before invoking, so the callback runs at most once, and a purchase started from
        // inside it keeps its own callback.
        onPurchaseDone = null
        done?.invoke()
    }

    companion object {
        val instance: BillingManager by lazy { BillingManager() }
    }
}
