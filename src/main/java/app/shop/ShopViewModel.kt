/*
 * Holds the shop screen's state as Compose MutableState objects and fills it from two sources: a
 * fixed catalogue of themes, pieces and badges built locally with ownership read from the current
 * player, and store products delivered to a billing query callback. loadShop raises the loading
 * flag, rebuilds the local lists, then queries the store; the callback appends ad and coin
 * products, sorts them by the number in their id, adds the free video coin item and clears
 * loading. selectItem opens a confirmation that dismissPurchase closes, and buy spends coins
 * through the API and rebuilds the local lists from the returned player.
 */
package app.shop

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.network.ApiClient
import app.ui.AppViewModel
import billing.BillingManager
import com.android.billingclient.api.SkuDetails
import com.velteno.ixdaza.R
import com.velteno.common.network.model.BuyItemRequest
import kotlinx.coroutines.delay

class ShopViewModel : ViewModel() {

    private var category: MutableState<ShopCategory> = mutableStateOf(ShopCategory.General)
    private var loading: MutableState<Boolean> = mutableStateOf(true)
    /**
     * selectItem sets this and selectedItem together and dismissPurchase clears both; while this
     * is non-null, further selections are ignored.
     */
    private var purchaseState: MutableState<PurchaseState?> = mutableStateOf(null)
    private var selectedItem: MutableState<ShopItem?> = mutableStateOf(null)

    private var pieceItems: MutableState<List<ShopItem>> = mutableStateOf(emptyList())
    private var themeItems: MutableState<List<ShopItem>> = mutableStateOf(emptyList())
    private var badgeItems: MutableState<List<ShopItem>> = mutableStateOf(emptyList())
    /**
     * Filled in place by the billing callback; reset swaps in fresh empty lists rather than
     * clearing these.
     */
    private var coinItems: MutableState<MutableList<ShopItem>> = mutableStateOf(arrayListOf())
    private var adItems: MutableState<MutableList<ShopItem>> = mutableStateOf(arrayListOf())

    private val maxVisible = 5

    enum class ShopCategory { General, Player, Game }
    enum class PurchaseState { AskBuy, AskVideo, VideoNotReady }

    /**
     * False when there is no player yet or it has no item list, so everything shows as not owned
     * before the player loads.
     */
    private fun ownsItem(id: String): Boolean {
        val player = AppViewModel.instance.player.value
        return player?.items?.contains(id) ?: false
    }

    private fun loadDefaultItems() {
        themeItems.value = listOf(
            ShopItem("nc_blue", 1000, ownsItem("nc_blue")),
            ShopItem("nc_pink", 1000, ownsItem("nc_pink")),
            ShopItem("nc_green", 1000, ownsItem("nc_green")),
            ShopItem("nc_red", 5000, ownsItem("nc_red")),
            ShopItem("nc_gold", 10000, ownsItem("nc_gold"))
        )

        val pieces: MutableList<ShopItem> = mutableListOf()
        val badges: MutableList<ShopItem> = mutableListOf()
        // Ids p25 to p58 give 34 pieces; for example p36 costs 200 and p40 costs 500, and the else
        // branch is never reached in this range.
        for (i in 25..58) {
            val price = when(i) {
                in 25..35 -> 100
                in 36..37 -> 200
                in 38..58 -> 500
                else -> 100
            }
            pieces.add(ShopItem("p$i", price, ownsItem("p$i")))
        }
        for (i in 8..14) {
            badges.add(ShopItem("r$i", 100, ownsItem("r$i")))
        }
        pieceItems.value = pieces.toList()

        badgeItems.value = badges.toList()
    }

    private suspend fun fetchProducts() {
        // Results arrive later in SkuDetailsCallback, not as a return value.
        delay(250L)
        BillingManager.instance.querySkuDetails(SkuDetailsCallback())
    }

    suspend fun loadShop() {
        // Stays true after this returns; only the product callback or reset clears it, and while
        // it is set selectItem and buy do nothing.
        loading.value = true
        loadDefaultItems()
        fetchProducts()
    }

    fun reset() {
        pieceItems.value = emptyList()
        themeItems.value = emptyList()
        badgeItems.value = emptyList()
        coinItems.value = arrayListOf()
        adItems.value = arrayListOf()
        loading.value = false
        category.value = ShopCategory.General
    }

    fun selectItem(item: ShopItem) {
        if(!loading.value && purchaseState.value == null) {
            selectedItem.value = item
            // Store products are built with price -1 and so get AskBuy; only the free video item
            // has price 0.
            if(item.price == 0) {
                purchaseState.value = PurchaseState.AskVideo
            } else {
                purchaseState.value = PurchaseState.AskBuy
            }
        }
    }

    suspend fun buy(item: ShopItem) {
        if(loading.value) return
        val player = AppViewModel.instance.player.value ?: return
        // Checked against the cached coin count; with no player the call returns silently.
        if(player.coins < item.price){
            AppViewModel.instance.displaySnackMessage(AppViewModel.instance.context.getString(R.string.SHOP_NOT_ENOUGH_COIN))
            return
        }
        loading.value = true

        // The amount is the price negated, so a 500-coin piece sends -500.
        val request = BuyItemRequest(item.id, -item.price)

        val (response, error) = ApiClient.instance.buyItem(request)

        // Response and error are handled separately; a returned player replaces the shared one and
        // the lists are rebuilt so owned flags reflect the purchase.
        if (response != null) {
            AppViewModel.instance.player.value = response
            loadDefaultItems()
        }
        if (error != null) AppViewModel.instance.displaySnackMessage(AppViewModel.instance.context.getString(R.string.CONNEXION_ERROR_DESC))

        loading.value = false
    }

    fun reloadPlayer() {
        AppViewModel.instance.refreshPlayer()
    }

    fun dismissPurchase() {
        purchaseState.value = null
        selectedItem.value = null
    }

    suspend fun startPurchase(item: SkuDetails, activity: Activity) {
        loading.value = true
        BillingManager.instance.launchPurchase(item, activity) {
            // Loading is cleared only when the billing manager invokes this callback.
            getLoading().value = false
        }
    }

    // The fourth dot-separated part of the id holds the month count
    fun getMonths(item: ShopItem): String {
        val parts = item.id.split(".")
        // For an id such as a.b.c.12 this returns "12"; ids with fewer than four parts count as
        // one month.
        return if(parts.size >= 4) parts[3]
        else "1"
    }

    fun formatMonths(item: ShopItem): String {
        // toInt throws NumberFormatException when the fourth part is not an integer; 1 gets the
        // singular string, any other value the plural.
        val m = getMonths(item).toInt()
        return if(m == 1) "$m"+" "+AppViewModel.instance.context.getString(R.string.SHOP_AD_MONTH)
        else "$m"+" "+AppViewModel.instance.context.getString(R.string.SHOP_AD_MONTHS)
    }

    fun getLoading(): MutableState<Boolean> {
        return loading
    }

    fun getAdItems(): MutableState<MutableList<ShopItem>> {
        return adItems
    }

    fun getPieceItems(): MutableState<List<ShopItem>> {
        return pieceItems
    }

    fun getCoinItems(): MutableState<MutableList<ShopItem>> {
        return coinItems
    }

    fun getCategory(): MutableState<ShopCategory> {
        return category
    }

    fun getPurchaseState(): MutableState<PurchaseState?> {
        return purchaseState
    }

    fun getMaxVisible(): Int {
        return maxVisible
    }

    fun getThemeItems(): MutableState<List<ShopItem>> {
        return themeItems
    }

    fun getBadgeItems(): MutableState<List<ShopItem>> {
        return badgeItems
    }

    fun getSelectedItem(): MutableState<ShopItem?> {
        return selectedItem
    }

    // A coin pack goes through the same confirmation as any item: a store pack asks to buy, the
    // free one asks for a video.
    fun buyCoin(item: ShopItem) {
        selectItem(item)
    }

    // A coin pack's id holds its coin amount where an ad item holds its month count.
    fun getCoinsAmount(item: ShopItem): String {
        return getMonths(item)
    }

    fun getItemTitle(item: ShopItem): String {
        // Reuses the month formatting, so the number from the id is followed by the month string.
        return formatMonths(item)
    }

    /**
     * Passed to querySkuDetails as a plain function; being inner, it writes straight into this
     * view model's lists.
     */
    private inner class SkuDetailsCallback : Function1<List<SkuDetails>, Unit> {
        override fun invoke(it: List<SkuDetails>) {
            onSkuDetails(it)
        }

        fun onSkuDetails(it: List<SkuDetails>) {
            // The lowercased name prefixes the free video product id, giving
            // "ixdaza.shop.coins.5".
            val packageName = "IXDAZA".lowercase()

            for(sku in it) {
                // An id containing "ads" goes to the ad list even if it also contains "coins"; ids
                // with neither are dropped.
                if(sku.sku.contains("ads")) {
                    getAdItems().value.add(ShopItem(sku.sku, -1, false, sku))
                } else if(sku.sku.contains("coins")) {
                    getCoinItems().value.add(ShopItem(sku.sku, -1, false, sku))
                }
            }

            val currentAds = getAdItems().value
            if (currentAds.size > 1) {
                // Sorted ascending by the number in the id, in place, so the state object itself
                // is not reassigned.
                currentAds.sortWith(MonthComparatorFirst())
            }

            val current = getCoinItems().value
            if (current.size > 1) {
                current.sortWith(MonthComparatorSecond())
            }

            /**
             * VIDEO CURRENCY PRODUCT
             */
            val videoAdCurrentList = getCoinItems().value
            // Appended after sorting, so the free item ends the coin list; getMonths reads 5 from
            // its id.
            videoAdCurrentList.add(ShopItem("$packageName.shop.coins.5", 0, false))

            getLoading().value = false
        }
    }

    private inner class MonthComparatorFirst : Comparator<ShopItem> {
        /**
         * Both comparators order by getMonths, so ids without a fourth part sort as 1.
         */
        override fun compare(o1: ShopItem, o2: ShopItem): Int {
            return compareValues(getMonths(o1).toInt(), getMonths(o2).toInt())
        }
    }

    private inner class MonthComparatorSecond : Comparator<ShopItem> {
        override fun compare(o1: ShopItem, o2: ShopItem): Int {
            return compareValues(getMonths(o1).toInt(), getMonths(o2).toInt())
        }
    }
}

/**
 * Outside the class the private fields are hidden, so these read-only extensions expose the same
 * state objects under the field names; inside the class the members take precedence.
 */
val ShopViewModel.loading: MutableState<Boolean> get() = getLoading()
val ShopViewModel.category: MutableState<ShopViewModel.ShopCategory> get() = getCategory()
val ShopViewModel.pieceItems: MutableState<List<ShopItem>> get() = getPieceItems()
val ShopViewModel.coinItems: MutableState<MutableList<ShopItem>> get() = getCoinItems()
val ShopViewModel.badgeItems: MutableState<List<ShopItem>> get() = getBadgeItems()
val ShopViewModel.maxVisible: Int get() = getMaxVisible()
val ShopViewModel.adItems: MutableState<MutableList<ShopItem>> get() = getAdItems()
