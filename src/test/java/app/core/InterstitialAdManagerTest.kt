/*
 * Exercises the gates of InterstitialAdManager while no ad network is started. setUp builds the
 * AppViewModel from a real activity, publishes it as AppViewModel.instance and loads GameSettings,
 * which the manager's gates are checked against. The first test shows that showInterstitial lets
 * the game go on: loading stays false and no cool-down starts. The second walks one manager
 * through refused consent, a counted ad, a no-ads period and a purchase in progress, checking each
 * time whether isInterstitialDisabled turns on or off.
 */
package app.core

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.prefs.GameSettings
import app.ui.AppViewModel
import com.applovin.sdk.AppLovinPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialAdManagerTest {
    private lateinit var appViewModel: AppViewModel

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The factory of this test's application: the default one (AndroidViewModelFactory.getInstance)
        // keeps the first Application the JVM saw, and each Robolectric test has a new one.
        appViewModel = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[AppViewModel::class.java]
        // Set in every test, since a static would otherwise keep the model made for an earlier
        // test's application.
        AppViewModel.instance = appViewModel
        GameSettings.getInstance().initPreferences(activity.application)
    }

    @Test
    fun withNoAdNetworkTheGatesLetTheGameGoOnWithoutAnAd() {
        val ads = InterstitialAdManager.getInstance()
        assertFalse(ads.isInitialized())
        assertFalse(ads.isInterstitialReady())
        assertFalse(ads.isInterstitialDisabled())
        ads.showInterstitial()
        assertFalse(appViewModel.loading.value)
        assertFalse(ads.isCooldownActive())
    }

    @Test
    fun refusedConsentOpensThePaywallUntilPaidOrAdsRemoved() {
        // A new instance rather than the shared one from getInstance().
        val ads = InterstitialAdManager()
        val settings = GameSettings.getInstance()
        AppLovinPrivacySettings.setHasUserConsent(false, appViewModel.app)
        assertTrue(ads.isInterstitialDisabled())

        // After one counted ad the cool-down is active, and while it lasts the gate stays open
        // even without consent.
        ads.decrementAdCount()
        assertTrue(ads.isCooldownActive())
        assertFalse(ads.isInterstitialDisabled())

        // Clearing the last ad time ends the cool-down, so only the no-ads date decides. An end
        // one day ahead (86400 seconds) keeps the gate open, and 0 closes it again.
        settings.setLastInterTime(0)
        settings.noAdsTime = System.currentTimeMillis() / 1000 + 86400
        assertFalse(ads.isInterstitialDisabled())
        settings.noAdsTime = 0
        assertTrue(ads.isInterstitialDisabled())

        // With a purchase in progress, onResume is expected to report consent again.
        // updateGameStateAfterAd is then expected to clear the flag and send the scene back to
        // Splash.
        appViewModel.purchaseInProgress.value = true
        ads.onResume()
        assertTrue(ads.hasUserConsent())
        assertFalse(ads.isInterstitialDisabled())
        ads.updateGameStateAfterAd()
        assertFalse(appViewModel.purchaseInProgress.value)
        assertEquals(AppViewModel.AppScreen.Splash, appViewModel.scene.value)
    }
}
