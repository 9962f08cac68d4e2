package app.ui

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.InterstitialAdManager
import app.core.Recommendation
import app.core.RecommendationService
import app.core.RulesHolder
import app.game.Game
import app.network.ApiClient
import app.prefs.GameSettings
import app.ui.theme.PaletteColor
import b0.f1_2
import com.velteno.ixdaza.R
import com.velteno.common.broadcast.BroadcastListener
import com.velteno.common.network.model.BuyItemRequest
import com.velteno.common.network.model.Player
import com.velteno.common.network.model.RegisterRequest
import d0.u0_2
import d0.x1_2
import e3.r_2
import k6.d_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import p.b_2
import p.k_2
import t0.c2_2

class AppViewModel(val app: Application) : AndroidViewModel(app) {

    lateinit var sessionStore: d_2
    lateinit var navController: r_2

    enum class AppScreen(val label: String) {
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

    val scene: u0_2<AppScreen> = x1_2.h(AppScreen.Splash)
    val background: u0_2<c2_2> =
        x1_2.h(PaletteColor.Gray.color)
    val overlay: u0_2<AppScreen?> = x1_2.h(null)
    val player: u0_2<Player?> = x1_2.g(null, x1_2.i())
    private val snackbarState: u0_2<f1_2> = x1_2.h(f1_2())
    private val loading: u0_2<Boolean> = x1_2.h(false)
    val backButtonVisible: u0_2<Boolean> = x1_2.h(false)
    /**
     * True only when the back stack holds an Online entry and also a Waiting or PrivateGame entry,
     * in either order; entries without a route are skipped.
     */
    fun isInOnlineFlow(): Boolean {
        var hasOnline = false
        var hasTerminal = false
        for (entry in navController.u()) {
            val route = entry.f().p() ?: continue
            if (route == AppScreen.Online.label) hasOnline = true
            else if (route == AppScreen.Waiting.label || route == AppScreen.PrivateGame.label) hasTerminal = true
            if (hasOnline && hasTerminal) return true
        }
        return false
    }
    private val infoState: u0_2<Recommendation?> = x1_2.h(null)
    val infoStateValue: u0_2<Recommendation?> get() = infoState
    val offsetAnimatable = b_2.b(0f)
    val bannerVisible: u0_2<Boolean> = x1_2.h(false)

    val deviceName: String
        get() {
            // Falls back to Build.MODEL when the setting is missing or cannot be read.
            var deviceName = try {
                Settings.Global.getString(ApiClient.getInstance().contentResolver, "device_name") ?: Build.MODEL
            } catch (ignored: Exception) { Build.MODEL }
            val maxLength = 15
            // Keeps the first 15 characters, e.g. a 20-character name loses its last 5.
            if (deviceName.length > maxLength) {
                deviceName = deviceName.dropLast(deviceName.length - maxLength)
            }
            return deviceName
        }

    private val adMessage: u0_2<String?> = x1_2.h(null)
    private val paywallVisible: u0_2<Boolean> = x1_2.h(false)
    val purchaseInProgress: u0_2<Boolean> = x1_2.h(false)

    var backButtonOffset = 0f
    private var restoring = false
    var scope: CoroutineScope? = null

    /**
     * Same checks, in the same order, as versionMessageId and versionTitleId, so the overlay opens
     * exactly when a version message id other than -1 exists.
     */
    private fun isRestricted(): Boolean {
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
        // Nothing is shown while the ad manager is neither cooling down nor initialized.
        if (!interstitialAdManager.isCooldownActive() && !interstitialAdManager.isInitialized()) return
        val currentDate = System.currentTimeMillis() / 1000
        message = when {
            // Expired entitlement: clears it and offers it again 15 days (15 * 86400 s) later.
            adsEndingTime != 0L && currentDate > adsEndingTime -> {
                val msg = getApplication<Application>().getString(R.string.AD_FINISHED)
                settings.noAdsTime = 0
                settings.noAdsNextPopupDate = currentDate + 86400 * 15
                msg
            }
            // Less than two days left: warned once, guarded by noAdsPopupSoonShown.
            adsEndingTime != 0L && currentDate + 86400 * 2 > adsEndingTime && !settings.noAdsPopupSoonShown -> {
                val msg = getApplication<Application>().getString(R.string.AD_FINISHED_SOON)
                settings.noAdsPopupSoonShown = true
                msg
            }
            adsEndingTime == 0L || currentDate >= adsEndingTime -> {
                // The first check with no date set only schedules the proposal a day later, so it
                // is never shown on that first check.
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
        // Always overwritten, so a null result clears any earlier message.
        adMessage.value = message
    }

    private fun parentScene(scene: AppScreen): AppScreen? {
        return when (scene) {
            AppScreen.Online -> AppScreen.Home
            AppScreen.Local -> AppScreen.Home
            AppScreen.Waiting -> AppScreen.Online
            AppScreen.Tournament -> AppScreen.Online
            AppScreen.PrivateGame -> AppScreen.Online
            AppScreen.PrivateGameWaiting -> AppScreen.PrivateGame
            // A game's parent depends on whether it is being played online.
            AppScreen.Game -> {
                if (Game.getInstance().playerState.isOnline()) AppScreen.Online else AppScreen.Local
            }
            else -> null
        }
    }

    val versionMessageId: Int
        get() {
            // Returns -1 when there is no message left to show.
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

    fun getLoadingValue(): u0_2<Boolean> = loading
    fun getAdMessageValue(): u0_2<String?> = adMessage
    fun getPaywallVisibleValue(): u0_2<Boolean> = paywallVisible
    fun getSnackbarStateValue(): u0_2<f1_2> = snackbarState

    fun goBack() {
        // Home and Splash have no parent; only the back button is hidden.
        if (scene.value == AppScreen.Home || scene.value == AppScreen.Splash) {
            showBackButton(false, true)
            return
        }
        // An online game or the waiting screen returns straight to Online rather than through
        // parentScene.
        if ((scene.value == AppScreen.Game && Game.getInstance().playerState.isOnline()) || scene.value == AppScreen.Waiting) {
            scene.value = AppScreen.Online
            showBackButton(true, true)
            navController.T(AppScreen.Online.label, false)
            updateSystemUi()
            return
        }
        val newScene = parentScene(scene.value!!)
        if (newScene != null) {
            showBackButton(newScene != AppScreen.Home && newScene != AppScreen.Splash, true)
            scene.value = newScene
            updateSystemUi()
        }
        navController.P()
    }

    fun navigateTo(scene: AppScreen) {
        if (this.scene.value == scene) return
        // Leaving Splash swaps the initial gray background for the chosen theme color.
        if (this.scene.value == AppScreen.Splash) {
            val settings = GameSettings.getInstance()
            background.value = settings.themeColor.color
        }
        showBackButton(scene != AppScreen.Splash && scene != AppScreen.Home, true)
        this.scene.value = scene
        navController.L(scene.label) {
            e(true)
            if (scene == AppScreen.Home) {
                d(AppScreen.Splash.label) { c(true) }
            }
        }
        // The ad message is refreshed only when entering these four screens.
        if (this.scene.value == AppScreen.Local ||
            this.scene.value == AppScreen.Online ||
            this.scene.value == AppScreen.Tournament ||
            this.scene.value == AppScreen.PrivateGame) {
            updateAdMessage()
        }
        updateSystemUi()
    }

    suspend fun initialize(shouldRestore: Boolean) {
        restoring = shouldRestore
        // Restoring skips account checks and lands on Home once the player is fetched.
        if (shouldRestore) {
            ApiClient.getInstance().fetchPlayer()
            scene.value = AppScreen.Home
            navController.T(AppScreen.Home.label, false)
            restoring = false
            return
        }
        // A user who chose no account is neither fetched nor registered.
        if (GameSettings.getInstance().noAccount) return
        val client = ApiClient.getInstance()
        if (client.account.isRegistered()) {
            if (isRestricted()) showOverlay(AppScreen.ReleaseNotes)
            val result = client.fetchPlayer()
            // A player with no error means the existing account is fine.
            if (result.first != null && result.second == null) return
            // A 404 means the server does not know this account, so a new one is registered.
            if (result.second?.value?.httpCode == 404) { register(); return }
            return
        }
        val rulesHolder = RulesHolder.getInstance()
        // Marks these messages as already shown before this device registers.
        rulesHolder.v2MessageShown = true
        rulesHolder.presidentMessageShown = true
        // Gives a pending broadcast three seconds to register the account, then repeats the same
        // checks or registers.
        if (BroadcastListener.hasPendingBroadcast(getApplication<Application>())) {
            delay(3000)
            if (ApiClient.getInstance().account.isRegistered()) initialize(shouldRestore)
            else register()
        } else {
            register()
        }
    }

    fun createAccount() {
        GameSettings.getInstance().noAccount = false
        bannerVisible.value = false
        // Uses the companion instance's scope, not necessarily this object's.
        instance.viewModelScope.launch { register() }
    }

    suspend fun register() {
        val client = ApiClient.getInstance()
        val locale = ConfigurationCompat.getLocales(client.context.resources.configuration).get(0)
        // Empty when the configuration has no locale.
        val countryIsoCode = locale?.country?.uppercase() ?: ""
        val result = client.registerPlayer(RegisterRequest(deviceName, countryIsoCode))
        // A failed registration leaves player as null.
        player.value = result.first
    }

    // Items are named "no_ads_<end time in seconds>".
    fun applyNoAdsEntitlement() {
        player.value?.items?.forEach { item ->
            if (item.startsWith("no_ads")) {
                // Converts seconds to milliseconds to compare with currentTimeMillis, e.g.
                // "no_ads_100" gives 100000.0. A suffix that is not a number throws
                // NumberFormatException.
                val endDate = item.substringAfter("no_ads_").toDouble() * 1000
                // Past end dates are ignored and leave noAdsTime unchanged.
                if (endDate > System.currentTimeMillis()) {
                    GameSettings.getInstance().noAdsTime = endDate.toLong()
                }
            }
        }
    }

    suspend fun paywallBuy() {
        val client = ApiClient.getInstance()
        val result = client.buyItem(BuyItemRequest("paywall", -RulesHolder.getInstance().price))
        val player = result.first
        // On failure purchaseInProgress stays true and the player is unchanged.
        if (player != null) {
            purchaseInProgress.value = false
            InterstitialAdManager.getInstance().decrementAdCount()
            instance.player.value = player
        }
    }

    fun refreshPlayer() {
        if (player.value != null) player.value = player.value?.duplicate()
    }

    fun updateSystemUi() {
        // Recommendations run only on Home, Local and Online.
        if (scene.value == AppScreen.Home || scene.value == AppScreen.Local || scene.value == AppScreen.Online) {
            RecommendationService.lazyInstance().startReco()
        } else {
            RecommendationService.lazyInstance().stopReco()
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
            snackbarState.value!!.e(message)
        }
    }

    fun showBackButton(show: Boolean, animate: Boolean) {
        // Does nothing until scope is set.
        scope?.launch {
            // Shown means offset 0; hidden means backButtonOffset.
            val targetOffset = if (show) 0f else backButtonOffset
            if (animate) {
                offsetAnimatable.f(targetOffset, k_2.g(0.5f, 400f))
            } else {
                offsetAnimatable.u(targetOffset)
            }
        }
    }

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var instance: AppViewModel
    }
}
