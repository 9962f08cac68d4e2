/*
 * Supplies the composable lambdas that the app's navigation and overlay slots render, each one a
 * thin adapter that hands the shared AppViewModel.instance to a screen. The route lambdas match
 * the navigation destination signature of AnimatedVisibilityScope receiver plus NavBackStackEntry,
 * and ignore the entry. The content lambdas drop the entry and suit slots that take no back-stack
 * argument. A few screens also get their own view model, and the ad background routes its clicks
 * to analytics and the interstitial ad manager.
 */
package gameboard

import app.ui.about.AboutView
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import app.ui.AppViewModel
import com.velteno.ixdaza.R
import app.core.AnalyticsLogger
import app.core.InterstitialAdManager
import app.header.HeaderView
import ui.home.HomeView
import ixdaza.ui.local.LocalView
import androidx.compose.ui.Alignment
import online.OnlineView
import app.ui.profile.ProfileView
import ui.rank.RankView
import app.releasenotes.ReleaseNotesView
import ui.resume.ResumeScreen.ResumeView
import settings.SettingsScreen
import app.settings.SettingsViewModel
import app.shop.ShopView
import app.shop.ShopViewModel
import app.ui.splash.SplashView
import androidx.compose.ui.graphics.Color
import app.tournament.AboutTournamentView
import app.tournament.PaywallView
import app.tournament.TournamentResultView
import app.tournament.TournamentView
import app.tournament.TournamentViewModel
import app.tournament.RemoveAdsView as removeAdsView
import androidx.compose.ui.text.font.FontWeight
import waiting.WaitingView
import waiting.WaitingViewModel

/**
 * Holds no state of its own, since every lambda reads the AppViewModel.instance singleton each
 * time it runs, so that instance must exist before any of these lambdas is composed.
 */
object AppViewComposables {
    
    val splashRoute: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        SplashView(AppViewModel.instance)
    }
    
    val homeRoute: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        HomeView(AppViewModel.instance)
    }
    
    val onlineRoute: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        OnlineView(AppViewModel.instance)
    }
    
    /**
     * viewModel() resolves against the current ViewModelStoreOwner, so recomposition returns the
     * same TournamentViewModel for as long as that owner lives.
     */
    val tournamentRoute: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        val tournamentViewModel = viewModel<TournamentViewModel>()
        TournamentView(AppViewModel.instance, tournamentViewModel)
    }
    
    /**
     * As with the tournament route, the WaitingViewModel comes from the current store owner, so it
     * is kept across recompositions.
     */
    val waitingRoute: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        val waitingViewModel = viewModel<WaitingViewModel>()
        WaitingView(AppViewModel.instance, waitingViewModel)
    }
    
    val localRoute: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        LocalView(AppViewModel.instance)
    }
    
    val gameRoute: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        GameView(AppViewModel.instance)
    }
    
    val headerContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        HeaderView(AppViewModel.instance, Modifier.fillMaxSize())
    }
    
    /**
     * A no-op body for slots that need a composable but should draw nothing.
     */
    val emptyContent: @Composable () -> Unit = { /* Empty composable */ }
    
    val profileContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ProfileView(AppViewModel.instance)
    }
    
    val rankContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        RankView(AppViewModel.instance)
    }
    
    val resumeContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ResumeView()
    }
    
    /**
     * adMessage.value is read when this lambda runs and is passed to the view as a plain argument.
     */
    val removeAdsContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        removeAdsView(AppViewModel.instance, AppViewModel.instance.adMessage.value)
    }
    
    /**
     * SettingsViewModel is built with its constructor instead of viewModel(), so it is not kept in
     * any ViewModelStoreOwner and each run of this lambda creates a new instance.
     */
    val settingsContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        val settingsViewModel = SettingsViewModel()
        SettingsScreen(AppViewModel.instance, settingsViewModel)
    }
    
    /**
     * ShopViewModel comes from viewModel(), so it is tied to the current store owner like the
     * tournament and waiting view models.
     */
    val shopContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        val shopViewModel = viewModel<ShopViewModel>()
        ShopView(AppViewModel.instance, shopViewModel)
    }
    
    val paywallContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        PaywallView(AppViewModel.instance)
    }
    
    val aboutContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        AboutView(AppViewModel.instance)
    }
    
    val aboutTournamentContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        AboutTournamentView(AppViewModel.instance)
    }
    
    val releaseNotesContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ReleaseNotesView(AppViewModel.instance)
    }
    
    /**
     * Nothing is drawn when there is no player, the player has no tournament results, or the list
     * is empty.
     */
    val tournamentResultContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        val mostRecentResult = AppViewModel.instance.player.value?.tournamentResults?.let { results ->
            results.firstOrNull()
        }
        mostRecentResult?.let { result ->
            TournamentResultView(AppViewModel.instance, result)
        }
    }
    
    /**
     * Centers a bold white label over whatever surface hosts it. It is used as the Surface content
     * in adBackgroundContent, where the black backdrop keeps the white text readable.
     */
    val tapToCloseLabel: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
            content = {
                Text(
                    text = stringResource(R.string.TAP_TO_CLOSE),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            },
        )
    }
    
    /**
     * Draws a full-screen black layer whose click handler is enabled only while
     * AppViewModel.instance.loading.value is true. When loading is false, taps are ignored even
     * though the label is still shown.
     */
    val adBackgroundContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize().clickable(
                enabled = AppViewModel.instance.loading.value,
            ) {
                // The click first records an analytics event and then lets the interstitial ad
                // manager update the game state.
                AnalyticsLogger.instanceLazy.logEvent("on_ad_background_click")
                InterstitialAdManager.instanceLazy.updateGameStateAfterAd()
            },
            color = Color.Black,
            content = tapToCloseLabel
        )
    }
}
