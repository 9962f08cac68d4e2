/*
 * Holds app-wide UI state for a Compose app as observable MutableState values: the current screen,
 * the overlay, the player, the theme colour and various flags. It drives navigation through
 * navController, which must be assigned before navigateTo, goBack or isInOnlineFlow run.
 * navigateTo and goBack keep scene matched to the navigation back stack, animate the back button
 * through coroutineScope, refresh the ad message and start or stop recommendations. initialize
 * runs at startup to restore, fetch or register a player, and applyNoAdsEntitlement copies no-ads
 * item end times into GameSettings. The companion instance must be set before createAccount or
 * paywallBuy, because both go through it.
 */
package app.ui

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.InterstitialAdManager
import app.core.Recommendation
import app.core.RecommendationService
import app.core.RulesHolder
import game.Game
import app.network.ApiClient
import app.prefs.GameSettings
import app.ui.theme.PaletteColor
import androidx.compose.material.SnackbarHostState
import com.velteno.ixdaza.R
import com.velteno.common.broadcast.BroadcastListener
import com.velteno.common.network.model.BuyItemRequest
import com.velteno.common.network.model.Player
import com.velteno.common.network.model.RegisterRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import com.google.accompanist.systemuicontroller.SystemUiController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.ui.graphics.Color

class AppViewModel(val app: Application) : AndroidViewModel(app) {

    @get:JvmName("application")
    val application: Application get() = app
    val context: Context get() = app
    val resources: Resources get() = app.resources

    lateinit var systemUiController: SystemUiController
    lateinit var navController: NavHostController

    enum class AppScreen(val route: String) {
        Splash        ("splash"),
        Home          ("home"),
        Online        ("online"),
        Waiting       ("waiting"),
        Local         ("local"),
        PrivateGame       ("private_game"),
        PrivateGameCreate ("private_game_create"),
        PrivateGameWaiting("private_game_waiting"),
        PrivateGamePlayers("private_game_players"),
        Profile       ("profile"),
        Rank          ("rank"),
        Tournament    ("tournament"),
        TournamentResult("tournament_result"),
        Link          ("link"),
        Settings      ("settings"),
        Rules         ("rules"),
        About         ("about"),
        AboutTournament("about_tournament"),
        ReleaseNotes  ("release_notes"),
        Shop          ("shop"),
        Game          ("game"),
        Resume        ("resume");
    }

    val scene: MutableState<AppScreen> = mutableStateOf(AppScreen.Splash)
    val themeColor: MutableState<Color> =
        mutableStateOf(PaletteColor.Gray.color)
    val overlay: MutableState<AppScreen?> = mutableStateOf(null)
    /**
     * The referential equality policy makes any newly assigned Player object trigger observers,
     * even if it equals the old one; refreshPlayer relies on this by assigning a clone.
     */
    val player: MutableState<Player?> = mutableStateOf(null, referentialEqualityPolicy())
    val snackbarHostState: MutableState<SnackbarHostState> = mutableStateOf(SnackbarHostState())
    val loading: MutableState<Boolean> = mutableStateOf(false)
    val updateRequired: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Returns true only when the back stack holds Online plus Waiting or PrivateGame, in either
     * order. For example, home, online, waiting gives true, while home, waiting gives false
     * because Online is missing.
     */
    fun isInOnlineFlow(): Boolean {
        var hasOnline = false
        var hasTerminal = false
        for (entry in navController.currentBackStack.value) {
            val route = entry.destination.route ?: continue
            if (route == AppScreen.Online.route) hasOnline = true
            else if (route == AppScreen.Waiting.route || route == AppScreen.PrivateGame.route) hasTerminal = true
            if (hasOnline && hasTerminal) return true
        }
        return false
    }
    val infoState: MutableState<Recommendation?> = mutableStateOf(null)
    val offsetAnimatable = Animatable(0f)
    val createAccountVisible: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Uses the global "device_name" setting and falls back to Build.MODEL when it is null or
     * reading it throws. The result is cut to 15 characters, so a 20-character name drops its last
     * 5.
     */
    val deviceName: String
        get() {
            var deviceName = try {
                Settings.Global.getString(ApiClient.getInstance().contentResolver, "device_name") ?: Build.MODEL
            } catch (ignored: Exception) { Build.MODEL }
            val maxLength = 15
            if (deviceName.length > maxLength) {
                deviceName = deviceName.dropLast(deviceName.length - maxLength)
            }
            return deviceName
        }

    val adMessage: MutableState<String?> = mutableStateOf(null)
    val paywallVisible: MutableState<Boolean> = mutableStateOf(false)
    val purchaseInProgress: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Offset used when the back button is hidden; showing it animates the offset to 0.
     */
    var backButtonOffset = 0f
    private var restoring = false
    var coroutineScope: CoroutineScope? = null

    /**
     * Applies the same conditions in the same order as versionMessageId and versionTitleId, so it
     * is true exactly when those return something other than -1. The three must change together.
     */
    private fun hasVersionMessage(): Boolean {
        val rulesHolder = RulesHolder.getInstance()
        if (!rulesHolder.hasShownV2Message()) return true
        if ("IXDAZA".lowercase() == "president" && !rulesHolder.hasShownPresidentMessage()) return true
        if ("IXDAZA".lowercase() == "ixdaza" && !rulesHolder.hasShownIxdazaMessage()) return true
        return false
    }

    // Times are in seconds since the epoch.
    private fun updateAdMessage() {
        var message: String? = null
        val settings = GameSettings.getInstance()
        val adsEndingTime = settings.noAdsTime
        val interstitialAdManager = InterstitialAdManager.getInstance()
        // Leaves adMessage untouched when the ad manager is neither cooling down nor initialized.
        if (!interstitialAdManager.isCooldownActive() && !interstitialAdManager.isInitialized()) return
        val currentDate = System.currentTimeMillis() / 1000
        message = when {
            // The paid no-ads period has ended. The user is told once, noAdsTime is cleared, and
            // the next proposal is scheduled 15 days (1,296,000 s) later.
            adsEndingTime != 0L && currentDate > adsEndingTime -> {
                val msg = getApplication<Application>().getString(R.string.AD_FINISHED)
                settings.noAdsTime = 0
                settings.noAdsNextPopupDate = currentDate + 86400 * 15
                msg
            }
            // Warns once when the end is less than 2 days (172,800 s) away. For example, an end
            // 100,000 s from now passes the test, and noAdsPopupSoonShown stops it from repeating.
            adsEndingTime != 0L && currentDate + 86400 * 2 > adsEndingTime && !settings.noAdsPopupSoonShown -> {
                val msg = getApplication<Application>().getString(R.string.AD_FINISHED_SOON)
                settings.noAdsPopupSoonShown = true
                msg
            }
            // With no active period, the first visit only schedules a proposal one day later.
            // Later visits show the proposal once that date has passed, then push the date 15 days
            // ahead.
            adsEndingTime == 0L || currentDate >= adsEndingTime -> {
                if (settings.noAdsNextPopupDate != 0L) {
                    if (currentDate > settings.noAdsNextPopupDate) {
                        val msg = getApplication<Application>().getString(R.string.AD_PROPOSAL)
                        settings.noAdsNextPopupDate = currentDate + 86400 * 15
                        msg
                    } else null
                } else {
                    settings.noAdsNextPopupDate = currentDate + 86400
                    null
                }
            }
            else -> null
        }
        // A null message clears any message shown before.
        adMessage.value = message
    }

    /**
     * Logical parent used for back navigation; Game's parent depends on whether the current game
     * is online. Other screens return null, so goBack only pops the stack for them.
     */
    private fun parentScene(scene: AppScreen): AppScreen? {
        return when (scene) {
            AppScreen.Online -> AppScreen.Home
            AppScreen.Local -> AppScreen.Home
            AppScreen.Waiting -> AppScreen.Online
            AppScreen.Tournament -> AppScreen.Online
            AppScreen.PrivateGame -> AppScreen.Online
            AppScreen.PrivateGameWaiting -> AppScreen.PrivateGame
            AppScreen.Game -> {
                if (Game.getInstance().playerState.isOnline()) AppScreen.Online else AppScreen.Local
            }
            else -> null
        }
    }

    /**
     * Returns -1 when no release message is pending; versionTitleId follows the same order.
     */
    val versionMessageId: Int
        get() {
            val rulesHolder = RulesHolder.getInstance()
            return when {
                !rulesHolder.hasShownV2Message() -> R.string.V2_MESSAGE
                "IXDAZA".lowercase() == "president" && !rulesHolder.hasShownPresidentMessage() -> R.string.V2_1_MESSAGE
                "IXDAZA".lowercase() == "ixdaza" && !rulesHolder.hasShownIxdazaMessage() -> R.string.V3_1_MESSAGE
                else -> -1
            }
        }

    val versionTitleId: Int
        get() {
            val rulesHolder = RulesHolder.getInstance()
            return when {
                !rulesHolder.hasShownV2Message() -> R.string.V2_TITLE
                "IXDAZA".lowercase() == "president" && !rulesHolder.hasShownPresidentMessage() -> R.string.V2_1_TITLE
                "IXDAZA".lowercase() == "ixdaza" && !rulesHolder.hasShownIxdazaMessage() -> R.string.V3_1_TITLE
                else -> -1
            }
        }

    /**
     * Home and Splash only hide the back button. An online game or Waiting jumps back to the
     * Online route, keeping it on the stack. For other screens the parent scene is set before
     * popping; if there is no parent, scene keeps its value while the stack is still popped.
     */
    fun goBack() {
        if (scene.value == AppScreen.Home || scene.value == AppScreen.Splash) {
            showBackButton(false, true)
            return
        }
        if ((scene.value == AppScreen.Game && Game.getInstance().playerState.isOnline()) || scene.value == AppScreen.Waiting) {
            scene.value = AppScreen.Online
            showBackButton(true, true)
            navController.popBackStack(AppScreen.Online.route, false)
            updateRecommendations()
            return
        }
        val newScene = parentScene(scene.value)
        if (newScene != null) {
            showBackButton(newScene != AppScreen.Home && newScene != AppScreen.Splash, true)
            scene.value = newScene
            updateRecommendations()
        }
        navController.popBackStack()
    }

    /**
     * Leaving Splash applies the saved theme colour. scene is set before navigate so observers see
     * the new screen right away.
     */
    fun navigateTo(scene: AppScreen) {
        if (this.scene.value == scene) return
        if (this.scene.value == AppScreen.Splash) {
            val settings = GameSettings.getInstance()
            themeColor.value = settings.themeColor.color
        }
        showBackButton(scene != AppScreen.Splash && scene != AppScreen.Home, true)
        this.scene.value = scene
        navController.navigate(scene.route) {
            launchSingleTop = true
            // Removes Splash from the stack, including Splash itself, so back never returns to it.
            // launchSingleTop prevents a duplicate destination.
            if (scene == AppScreen.Home) {
                popUpTo(AppScreen.Splash.route) { inclusive = true }
            }
        }
        // The ad message is refreshed only when entering Local, Online, Tournament or PrivateGame.
        if (this.scene.value == AppScreen.Local ||
            this.scene.value == AppScreen.Online ||
            this.scene.value == AppScreen.Tournament ||
            this.scene.value == AppScreen.PrivateGame) {
            updateAdMessage()
        }
        updateRecommendations()
    }

    /**
     * The restore path refetches the player, reapplies the no-ads items and returns the stack to
     * Home without registering.
     */
    suspend fun initialize(shouldRestore: Boolean) {
        restoring = shouldRestore
        if (shouldRestore) {
            ApiClient.getInstance().fetchPlayer()
            applyNoAdsEntitlement()
            scene.value = AppScreen.Home
            navController.popBackStack(AppScreen.Home.route, false)
            restoring = false
            return
        }
        if (GameSettings.getInstance().noAccount) return
        val client = ApiClient.getInstance()
        // Registered account: shows release notes if pending, then fetches the player. The pair
        // holds a player and an error. A 404 error means the server has no such account, so a new
        // one is registered.
        if (client.account.isRegistered()) {
            if (hasVersionMessage()) showOverlay(AppScreen.ReleaseNotes)
            val result = client.fetchPlayer()
            if (result.first != null) applyNoAdsEntitlement()
            if (result.first != null && result.second == null) return
            if (result.second?.value?.httpCode == 404) { register(); return }
            return
        }
        // A fresh account marks every version message as shown, so new users skip the release
        // notes.
        val rulesHolder = RulesHolder.getInstance()
        rulesHolder.v2MessageShown = true
        rulesHolder.presidentMessageShown = true
        rulesHolder.setIxdazaMessageShown(true)
        // If peers were asked for a session, this waits 3 s. If an account arrived, initialize
        // runs again and takes the registered branch; otherwise a new account is registered.
        if (BroadcastListener.requestSessionFromPeers(getApplication<Application>())) {
            delay(3000)
            if (ApiClient.getInstance().account.isRegistered()) initialize(shouldRestore)
            else register()
        } else {
            register()
        }
    }

    fun createAccount() {
        GameSettings.getInstance().noAccount = false
        createAccountVisible.value = false
        instance.viewModelScope.launch { register() }
    }

    suspend fun register() {
        val client = ApiClient.getInstance()
        // The country code comes from the first configured locale, uppercased, or is empty when
        // there is no locale.
        val locale = ConfigurationCompat.getLocales(client.context.resources.configuration).get(0)
        val countryIsoCode = locale?.country?.uppercase() ?: ""
        val result = client.registerPlayer(RegisterRequest(deviceName, countryIsoCode))
        // Stores result.first even when it is null.
        player.value = result.first
    }

    // Items are named "no_ads_<end time in seconds>".
    fun applyNoAdsEntitlement() {
        player.value?.items?.forEach { item ->
            if (item.startsWith("no_ads")) {
                val endDate = item.substringAfter("no_ads_").toDouble() * 1000
                if (endDate > System.currentTimeMillis()) {
                    GameSettings.getInstance().noAdsTime = (endDate / 1000).toLong()
                }
            }
        }
    }

    /**
     * Buys the "paywall" item with the negated price. On success it clears purchaseInProgress,
     * lowers the ad count and stores the returned player. On failure nothing here changes.
     */
    suspend fun paywallBuy() {
        val client = ApiClient.getInstance()
        val result = client.buyItem(BuyItemRequest("paywall", -RulesHolder.getInstance().price))
        val player = result.first
        if (player != null) {
            purchaseInProgress.value = false
            InterstitialAdManager.getInstance().decrementAdCount()
            instance.player.value = player
        }
    }

    /**
     * Assigning a clone forces observers to update under the referential policy; it does nothing
     * while there is no player.
     */
    fun refreshPlayer() {
        if (player.value != null) player.value = player.value?.clonePlayer()
    }

    /**
     * Recommendations run only on Home, Local and Online, and stop on every other screen.
     */
    fun updateRecommendations() {
        if (scene.value == AppScreen.Home || scene.value == AppScreen.Local || scene.value == AppScreen.Online) {
            RecommendationService.instance.startReco()
        } else {
            RecommendationService.instance.stopReco()
        }
    }

    fun showOverlay(overlay: AppScreen) {
        this.overlay.value = overlay
    }

    fun clearOverlay() {
        overlay.value = null
    }

    fun displaySnackMessage(message: String) {
        viewModelScope.launch {
            snackbarHostState.value.showSnackbar(message)
        }
    }

    /**
     * Does nothing while coroutineScope is null. The animated case uses a spring with damping
     * ratio 0.5 and stiffness 400.
     */
    fun showBackButton(show: Boolean, animate: Boolean) {
        coroutineScope?.launch {
            val targetOffset = if (show) 0f else backButtonOffset
            if (animate) {
                offsetAnimatable.animateTo(targetOffset, spring(0.5f, 400f))
            } else {
                offsetAnimatable.snapTo(targetOffset)
            }
        }
    }

    companion object {
        /**
         * Must be assigned before createAccount or paywallBuy is called, because both go through
         * it.
         */
        lateinit var instance: AppViewModel
    }
}
