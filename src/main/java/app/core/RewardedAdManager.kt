package app.core

import android.app.Activity
import android.os.Handler
import androidx.lifecycle.viewModelScope
import app.network.ApiService
import app.ui.AppViewModel
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.velteno.common.network.model.BuyItemRequest
import com.velteno.ixdaza.R
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * Manages loading and showing a rewarded ad using AppLovin MAX.
 *
 * @see [MaxRewardedAd]
 */
class RewardedAdManager : MaxRewardedAdListener {
    /**
     * The rewarded ad instance.
     *
     * @see [MaxRewardedAd]
     */
    private lateinit var rewardedAd: MaxRewardedAd

    /**
     * Keeps track of the attached activity.
     */
    lateinit var activity: Activity

    /**
     * Number of failed load attempts since the last successful load.
     */
    private var retryCount = 0.0

    /**
     * Creates and starts loading a rewarded ad.
     */
    fun loadRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance("YOUR_AD_REWARDS_ID", activity)
        rewardedAd.setListener(this)

        // Load the first ad
        rewardedAd.loadAd()
    }

    /**
     * Attaches the activity and starts loading a rewarded ad.
     *
     * @param activity [Activity]
     */
    fun start(activity: Activity) {
        // Must be set before loading, because the ad instance is created with this activity.
        this.activity = activity
        loadRewardedAd()
    }

    /**
     * Reading this before start() throws, because rewardedAd is lateinit.
     */
    val isAdReady: Boolean
        get() = rewardedAd.isReady

    /**
     * Does nothing when no ad is loaded.
     */
    fun showAd() {
        if (rewardedAd.isReady) {
            rewardedAd.showAd()
        }
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
    }

    override fun onAdHidden(maxAd: MaxAd) {
        // Rewarded ad is hidden. Pre-load the next ad
        rewardedAd.loadAd()
    }

    override fun onAdClicked(maxAd: MaxAd) {
    }

    /**
     * Failure n waits 2^min(n, 6) seconds: 2 s, 4 s, 8 s, up to 64 s from the sixth failure on.
     */
    override fun onAdLoadFailed(s: String, maxError: MaxError) {
        // Retry with exponential backoff, capped at 2^6 seconds
        retryCount++
        val delayMillis = TimeUnit.SECONDS.toMillis(
            2.0.pow(min(6.0, retryCount)).toLong()
        )

        // Handler() binds to the calling thread's looper, so this callback must arrive on a looper
        // thread.
        Handler().postDelayed({ rewardedAd.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
        // Rewarded ad failed to display. Load the next ad
        rewardedAd.loadAd()
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        // Resetting makes the next failure wait 2 s again.
        retryCount = 0.0
    }

    override fun onRewardedVideoStarted(maxAd: MaxAd) {
    }

    override fun onRewardedVideoCompleted(maxAd: MaxAd) {
    }

    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
        val appViewModel = AppViewModel.instance

        appViewModel.viewModelScope.launch {
            val req = BuyItemRequest("", 5)

            // player and error are checked independently, so both may apply.
            val (player, error) = ApiService.instance.buyItem(req)
            if (player != null) {
                appViewModel.player.value = player
            }
            if (error != null) appViewModel.displaySnackMessage(appViewModel.context.getString(R.string.CONNEXION_ERROR_DESC))
        }
    }
}
