/*
 * Tests AppViewModel's navigation, ad message, snackbar and start-up. It uses a NavHostController
 * whose graph has one empty composable per AppScreen, so back-stack routes can be read without a
 * UI. The no-ads checks use times in seconds relative to now, with 86400 seconds to a day. Each
 * entry into Local sets a message chosen from the no-ads end date, the next popup date and the
 * last interstitial time. The start-up test alone creates a GameServerStub, which tearDown stops
 * if present.
 */
package app.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import app.core.InterstitialAdManager
import app.core.RulesHolder
import app.network.ApiClient
import app.prefs.GameSettings
import app.ui.AppViewModel.AppScreen
import com.velteno.ixdaza.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GameServerStub

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private lateinit var activity: ComponentActivity
    private lateinit var vm: AppViewModel
    /**
     * A getter, so it follows the shared instance whose preferences setUp loaded.
     */
    private val settings get() = GameSettings.getInstance()
    /**
     * The current time in seconds, read anew on each use, like the ad dates it is compared with.
     */
    private val now get() = System.currentTimeMillis() / 1000
    private var stub: GameServerStub? = null

    @Before
    fun setUp() {
        // As the start does: settings first, then the view model from the activity's provider.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        settings.initPreferences(activity)
        // The factory of this test's application: the default one (AndroidViewModelFactory.getInstance)
        // keeps the first Application the JVM saw, and each Robolectric test has a new one.
        AppViewModel.instance = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[AppViewModel::class.java]
        vm = AppViewModel.instance
        vm.navController = NavHostController(activity).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = AppScreen.Splash.route) {
                AppScreen.values().forEach { composable(it.route) {} }
            }
        }
    }

    @After
    fun tearDown() {
        stub?.stop()
    }

    /**
     * The routes on the back stack, root first; entries whose destination has no route are
     * skipped.
     */
    private fun routes() = vm.navController.currentBackStack.value.mapNotNull { it.destination.route }

    @Test
    fun navigatesThroughMenusBackAndOverlays() {
        vm.navigateTo(AppScreen.Home)
        assertEquals(listOf("home"), routes())
        assertEquals(settings.getThemeColor().color, vm.themeColor.value)

        vm.navigateTo(AppScreen.Online)
        vm.navigateTo(AppScreen.Waiting)
        // An overlay sits beside the back stack: the routes stay the same and only overlay
        // changes.
        vm.showOverlay(AppScreen.Profile)
        assertEquals(listOf("home", "online", "waiting"), routes())
        assertEquals(AppScreen.Profile, vm.overlay.value)
        vm.clearOverlay()
        assertNull(vm.overlay.value)

        // Waiting goes straight back to Online, then Online to its parent Home.
        vm.goBack()
        assertEquals(AppScreen.Online, vm.scene.value)
        assertEquals(listOf("home", "online"), routes())
        vm.goBack()
        assertEquals(AppScreen.Home, vm.scene.value)
        assertEquals(listOf("home"), routes())
    }

    /**
     * Allows one second of drift, since now is read again after the code under test has run.
     */
    private fun assertAbout(expected: Long, actual: Long) = assertTrue("$actual != $expected", Math.abs(actual - expected) <= 1)

    /**
     * Goes through Home each time, so every call is a fresh entry into Local, and returns the
     * message that entry set.
     */
    private fun enterLocal(): String? {
        vm.navigateTo(AppScreen.Home)
        vm.navigateTo(AppScreen.Local)
        return vm.adMessage.value
    }

    @Test
    fun adMessageFollowsTheNoAdsDates() {
        vm.navigateTo(AppScreen.Home)
        // A no-ads end ten seconds in the past.
        settings.setNoAdsTime(now - 10)
        // No cool-down and no ad manager started: nothing is decided.
        assertNull(enterLocal())
        // That undecided entry leaves the end date as it was.
        assertAbout(now - 10, settings.getNoAdsTime())

        // With an ad just shown, the expired period is reported as finished. Its end date is reset
        // to 0 and the next proposal is put 15 days ahead.
        settings.setLastInterTime(now)
        assertEquals(activity.getString(R.string.AD_FINISHED), enterLocal())
        assertEquals(0L, settings.getNoAdsTime())
        assertAbout(now + 86400 * 15, settings.getNoAdsNextPopupDate())

        settings.setNoAdsTime(now + 86400)
        // An end one day ahead gives the soon-finished message once; the next entry returns null.
        assertEquals(activity.getString(R.string.AD_FINISHED_SOON), enterLocal())
        assertNull(enterLocal())

        settings.setNoAdsTime(0)
        settings.setNoAdsNextPopupDate(0)
        // With no end and no popup date, the first entry only schedules the proposal one day
        // ahead. Once that date is past, the proposal shows and the next one moves 15 days out.
        assertNull(enterLocal())
        assertAbout(now + 86400, settings.getNoAdsNextPopupDate())
        settings.setNoAdsNextPopupDate(now - 1)
        assertEquals(activity.getString(R.string.AD_PROPOSAL), enterLocal())
        assertAbout(now + 86400 * 15, settings.getNoAdsNextPopupDate())
    }

    @Test
    fun displaySnackMessageShowsItInTheSnackbar() {
        vm.displaySnackMessage("Hello")
        // Idles the main looper so the message shown through it is there to read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Hello", vm.snackbarHostState.value.currentSnackbarData?.message)
    }

    @Test
    fun newDeviceRegistersThenRestartFetchesPlayerAndPaysThePaywall() = runBlocking {
        stub = GameServerStub().start()
        ApiClient.getInstance().baseUrl = stub!!.url

        // The first start registers a new player and marks the v2 message as shown.
        vm.initialize(false)
        val registered = vm.player.value
        assertNotNull(registered)
        assertTrue(ApiClient.getInstance().account.isRegistered())
        assertTrue(RulesHolder.getInstance().hasShownV2Message())

        // A no-ads item ending in ten days is read in seconds on the next start.
        val end = now + 86400 * 10
        // The item name carries the end time after no_ads_. The player is then cleared, and the
        // second initialize must bring back the same id and copy that end into getNoAdsTime.
        stub!!.players[registered!!.id]!!["items"] = mutableListOf("no_ads_$end")
        vm.player.value = null
        vm.initialize(false)
        assertEquals(registered.id, vm.player.value?.id)
        assertEquals(end, settings.getNoAdsTime())

        vm.purchaseInProgress.value = true
        // The paywall buy spends RulesHolder's price, clears the purchase flag and starts the ad
        // cool-down.
        vm.paywallBuy()
        assertEquals(registered.coins - RulesHolder.getInstance().price, vm.player.value?.coins)
        assertEquals(false, vm.purchaseInProgress.value)
        assertTrue(InterstitialAdManager.getInstance().isCooldownActive())
    }
}
