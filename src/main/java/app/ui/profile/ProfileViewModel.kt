/*
 * Keeps the profile overlay's state as Compose snapshot state and acts on the player read from
 * AppViewModel.instance on each access. load() copies the player's username, picture and colour
 * into local state and builds the flag list. buy() spends coins on the server, stores the player
 * it gets back and runs load() again. The appearance setters change the held Player in place and
 * then call refreshPlayer, while selectFlag replaces the player with a copy. Each action that
 * needs a player returns without effect when none is held.
 */
package app.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.network.ApiClient
import app.prefs.NetworkTokenStore
import app.shop.ShopItem
import app.ui.AppViewModel
import com.velteno.common.network.model.BuyItemRequest
import com.velteno.common.network.model.Player
import java.util.Locale

/**
 * State of the profile overlay. Purchases go through the server (buyItem); the appearance and
 * username choices are applied to the player the app holds.
 */
class ProfileViewModel : ViewModel() {

    enum class ProfileSection { Informations, Appearance }

    val selectedSection: MutableState<ProfileSection> = mutableStateOf(ProfileSection.Informations)
    /**
     * The same state object as selectedSection, so a write through either name is seen through
     * both.
     */
    val section: MutableState<ProfileSection> get() = selectedSection

    val isLoading: MutableState<Boolean> = mutableStateOf(false)
    val shopItem: MutableState<ShopItem?> = mutableStateOf(null)
    val showBackButton: MutableState<Boolean> = mutableStateOf(false)
    val username: MutableState<String> = mutableStateOf("")
    val showDeleteAccountDialog: MutableState<Boolean> = mutableStateOf(false)

    private val selectedAvatar: MutableState<String?> = mutableStateOf(null)
    private val selectedUsernameColor: MutableState<String?> = mutableStateOf(null)
    private val flags: MutableState<List<ShopItem>> = mutableStateOf(listOf())

    /**
     * Read anew on every access and never cached, so each method sees the player as it is now,
     * including a replaced or cleared one.
     */
    private val player: Player? get() = AppViewModel.instance.player.value

    suspend fun load() {
        val player = player ?: return
        username.value = player.username
        selectedAvatar.value = player.picture
        // An empty usernameColor shows as the white default, the same fallback that
        // usernameColors() adds.
        selectedUsernameColor.value = player.usernameColor.ifEmpty { DEFAULT_COLOR }
        // The country the account was registered with is the player's own flag, free.
        val home = Locale.getDefault().country.lowercase()
        // Example: a device locale country of DE gives de, fr, gb, us, where de gets true as the
        // third ShopItem argument and the others get true only if player.items lists them. With
        // FR, distinct() drops the repeat and leaves fr, gb, us.
        flags.value = (listOf(home) + FLAGS).distinct().map { ShopItem(it, FLAG_PRICE, it == home || player.items?.contains(it) ?: false) }
    }

    fun stop() {
        // Clears the pending item and the delete dialog only; the section, username and loading
        // flag keep their values.
        shopItem.value = null
        showDeleteAccountDialog.value = false
    }

    fun release() {
        showBackButton.value = false
        isLoading.value = false
    }

    fun close() {
        AppViewModel.instance.clearOverlay()
    }

    suspend fun buy(item: ShopItem) {
        if (player == null) return
        isLoading.value = true
        // The amount is the negated price, which BuyItemRequest counts as coins spent. The second
        // value of the returned pair is ignored.
        val (response, _) = ApiClient.getInstance().buyItem(BuyItemRequest(item.id, -item.price))
        // A null response leaves the held player unchanged; in both cases the loading flag is
        // cleared afterwards.
        if (response != null) {
            AppViewModel.instance.player.value = response
            // Rebuilds the flag list from the new player's items, so a flag just bought shows as
            // owned.
            load()
        }
        isLoading.value = false
    }

    fun updateUsername(name: String) {
        username.value = name
        val player = player ?: return
        // Changes the held Player object in place. username.value is set before the null check, so
        // the field shows the text even when no player is held.
        player.username = name
        AppViewModel.instance.refreshPlayer()
    }

    fun deleteAccount() {
        // The stored tokens are cleared first, then the held player is dropped.
        NetworkTokenStore(AppViewModel.instance.context).clearTokens()
        AppViewModel.instance.player.value = null
    }

    fun itemsPerRow(): Int = 5

    fun avatars(): List<String> {
        val player = player ?: return listOf()
        // The default avatar comes first, then owned items that match p followed by digits as a
        // whole id, then the current picture; distinct() keeps first occurrences. Example: items
        // p3, nc_FF0000, p1 and picture p7 give p1, p3, p7.
        return (listOf(DEFAULT_AVATAR) + (player.items ?: listOf()).filter { AVATAR.matches(it) } + player.picture).distinct()
    }

    fun selectedAvatar(): State<String?> = selectedAvatar

    fun selectAvatar(avatar: String) {
        selectedAvatar.value = avatar
        val player = player ?: return
        player.picture = avatar
        AppViewModel.instance.refreshPlayer()
    }

    fun usernameColors(): List<String> {
        val player = player ?: return listOf()
        // Example: items nc_FF0000 and an empty usernameColor give FFFFFF, nc_FF0000, FFFFFF,
        // which distinct() turns into FFFFFF, nc_FF0000.
        return (listOf(DEFAULT_COLOR) + (player.items ?: listOf()).filter { it.startsWith("nc_") } + player.usernameColor.ifEmpty { DEFAULT_COLOR }).distinct()
    }

    fun selectedUsernameColor(): State<String?> = selectedUsernameColor

    fun selectUsernameColor(color: String) {
        selectedUsernameColor.value = color
        val player = player ?: return
        player.usernameColor = color
        AppViewModel.instance.refreshPlayer()
    }

    // The flag picker replaces the appearance section; the back button closes it.
    fun showGarbeNia(): MutableState<Boolean> = showBackButton

    fun flags(): State<List<ShopItem>> = flags

    fun columnsCount(): Int = 5

    /**
     * Returns false when no player is held. The comparison ignores case because flag ids are lower
     * case while selectFlag stores the code upper case.
     */
    fun isFlagSelected(id: String): Boolean = player?.countryCode.equals(id, ignoreCase = true)

    suspend fun selectFlag(item: ShopItem, bought: Boolean) {
        val player = player ?: return
        // Replaces the held player with a copy instead of changing it, so observers of player get
        // a new value. Example: fr is stored as FR.
        AppViewModel.instance.player.value = player.copy(countryCode = item.id.uppercase())
        showBackButton.value = false
    }

    suspend fun buyFlag(item: ShopItem) {
        // Only records the item in shopItem and sends no request; stop() clears it again.
        shopItem.value = item
    }

    companion object {
        private const val DEFAULT_COLOR = "FFFFFF"
        private const val DEFAULT_AVATAR = "p1"
        private const val FLAG_PRICE = 100
        private val AVATAR = Regex("p[0-9]+")
        private val FLAGS = listOf("fr", "gb", "us")
    }
}
