package app.core

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.prefs.GameSettings
import app.ui.AppViewModel
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * Interstitial ads (AppLovin MAX) and the gates the menus and the round end ask before a game.
 * An ad shown, or a game paid with coins on the paywall, starts a cool-down (LAST_INTER_TIME, in
 * seconds) during which no ad is shown and the paywall stays closed. A user who refused ads
 * consent gets the paywall instead of an ad; a no-ads purchase (NO_ADS_TIME in the future) turns
 * both off.
 */
class InterstitialAdManager : MaxAdListener {
    private var interstitialAd: MaxInterstitialAd? = null
    private var initialized = false
    /**
     * Counts failed loads in a row and is reset by a successful load. It is a Double so it can go
     * straight into pow.
     */
    private var retryCount = 0.0

    /** Where the button that showed the last ad was going, done once the ad closes. */
    private var afterAd: (() -> Unit)? = null

    /**
     * Read from AppViewModel on each use, so the manager keeps no Context of its own.
     */
    private val context get() = AppViewModel.instance.app

    /**
     * Starts the AppLovin SDK and loads the first ad. With no ad network answering, no ad ever
     * becomes ready and every gate lets the game go on without one.
     */
    fun start(activity: Activity) {
        val sdk = AppLovinSdk.getInstance(activity)
        sdk.mediationProvider = "max"
        sdk.initializeSdk {
            initialized = true
            // The ad exists only after the SDK reports it is ready. Until then isInterstitialReady
            // is false.
            interstitialAd = MaxInterstitialAd("YOUR_AD_INTERSTITIAL_ID", activity)
            interstitialAd?.setListener(this)
            interstitialAd?.loadAd()
        }
    }

    fun isInitialized(): Boolean = initialized

    /**
     * The purchase end and the clock are both compared in seconds since the epoch.
     */
    fun isAdsRemoved(): Boolean = GameSettings.getInstance().getNoAdsTime() > System.currentTimeMillis() / 1000

    fun hasUserConsent(): Boolean = AppLovinPrivacySettings.hasUserConsent(context)

    /** True once the user has answered the consent question with no. */
    fun isAdDisabled(): Boolean = AppLovinPrivacySettings.isUserConsentSet(context) && !hasUserConsent()

    /**
     * Example: last ad at 1000 s and now 1100 s gives 100 < 180, so the cool-down is still on.
     */
    fun isCooldownActive(): Boolean =
        System.currentTimeMillis() / 1000 - GameSettings.getInstance().getLastInterTime() < COOLDOWN_SECONDS

    /** The paywall replaces the ad: ads refused, no ad or paid game within the cool-down, ads not removed. */
    fun isInterstitialDisabled(): Boolean = !isAdsRemoved() && isAdDisabled() && !isCooldownActive()

    /**
     * Ready needs a loaded ad, no purchase in force and no refusal. The cool-down is not checked
     * here.
     */
    fun isInterstitialReady(): Boolean =
        interstitialAd?.isReady == true && !isAdsRemoved() && !isAdDisabled()

    fun showInterstitial(then: (() -> Unit)? = null) {
        // With no ad ready the call returns at once, and then is never run.
        if (!isInterstitialReady()) return
        // Stored before showing so that onAdHidden or onAdDisplayFailed can run it.
        afterAd = then
        AppViewModel.instance.loading.value = true
        // The cool-down starts when the ad is shown, not when it closes.
        GameSettings.getInstance().setLastInterTime(System.currentTimeMillis() / 1000)
        interstitialAd?.showAd()
    }

    /** A game paid with coins on the paywall counts as an ad seen: it starts the cool-down. */
    fun decrementAdCount() {
        GameSettings.getInstance().setLastInterTime(System.currentTimeMillis() / 1000)
    }

    /**
     * The paywall's consent button: the user accepts ads and an ad ready is shown; with none ready
     * the paywall closes at once and the game goes on, the next ad coming once one has loaded.
     */
    fun onResume() {
        // Consent is stored before the ready check, so isAdDisabled turns false and a loaded ad
        // can show.
        AppLovinPrivacySettings.setHasUserConsent(true, context)
        if (isInterstitialReady()) {
            showInterstitial()
        } else {
            updateGameStateAfterAd()
            interstitialAd?.loadAd()
        }
    }

    /**
     * Runs when the ad closes (or the background behind it is tapped): the paywall and the ad
     * background go away, and the button that waited for the ad goes where it was going.
     */
    fun updateGameStateAfterAd() {
        val appViewModel = AppViewModel.instance
        appViewModel.loading.value = false
        appViewModel.purchaseInProgress.value = false
        // Cleared before it is invoked, so it runs at most once and a callback that shows another
        // ad can set a fresh one.
        val next = afterAd
        afterAd = null
        next?.invoke()
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        retryCount = 0.0
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
    }

    override fun onAdHidden(maxAd: MaxAd) {
        updateGameStateAfterAd()
        // Loads the next ad so that one may be ready for the next gate.
        interstitialAd?.loadAd()
    }

    override fun onAdClicked(maxAd: MaxAd) {
    }

    override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
        // Retry with exponential backoff, capped at 2^6 seconds, as RewardedAdManager does
        retryCount++
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryCount)).toLong())
        // Posted to the main looper, so loadAd runs on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({ interstitialAd?.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
        // A failed show still clears the loading overlay and runs the waiting button's action.
        updateGameStateAfterAd()
        interstitialAd?.loadAd()
    }

    companion object {
        private const val COOLDOWN_SECONDS = 180L

        val instanceLazy: InterstitialAdManager by lazy { InterstitialAdManager() }

        fun getInstance(): InterstitialAdManager = instanceLazy
    }
}
