/*
 * Builds the app's root Compose screen and routes back presses for it. Once, on entering
 * composition, it starts services, sets up the shared Game and initializes the AppViewModel
 * singleton; on every composition it gives that singleton the remembered nav and system-UI
 * controllers. One Box stacks, in draw order, a background, a notification banner, an animated nav
 * host for full screens, the header, a dimming scrim and a run of overlay panels, then a loading
 * cover and the snackbar. Each layer's visibility is read from AppViewModel fields such as scene,
 * overlay, adMessage, purchaseInProgress and loading. Later children draw over earlier ones, so
 * moving a block changes what covers what.
 */
package gameboard

import app.core.AnalyticsLogger
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.SnackbarHost
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.velteno.ixdaza.R
import app.ui.units.DimensionUtils
import app.ixdaza.multiplayer.IxdazaRules
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.GameSave
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import game.Game
import notification.NotificationView
import ui.privategame.PrivateGameCreateView
import ui.privategame.PrivateGamePlayersView
import ui.privategame.PrivateGameView
import ui.privategame.PrivateGameViewModel
import ui.privategame.PrivateGameWaitingView
import services.AppServices
import app.ui.theme.CardTheme
import app.ui.AppViewModel
import app.ui.AppViewModel.AppScreen as Screen
import app.header.HeaderView
import app.releasenotes.ReleaseNotesView
import app.shop.ShopView
import app.tournament.AboutTournamentView
import app.tournament.PaywallView
import app.tournament.RemoveAdsView
import app.tournament.TournamentView
import app.ui.about.AboutView
import app.ui.profile.ProfileView
import app.ui.splash.SplashView
import ixdaza.ui.local.LocalView
import online.OnlineView
import settings.SettingsScreen
import ui.home.HomeView
import ui.rank.RankView
import ui.resume.ResumeScreen.ResumeView
import waiting.WaitingView

@OptIn(ExperimentalAnimationApi::class)
@Composable
fun AppView(forcePreview: Boolean) {
    // Read once and remembered, so a later change to DimensionUtils.scaleFactor is not picked up
    // until AppView leaves and re-enters composition; the value only sizes the notification banner
    // below.
    val scale = remember { DimensionUtils.scaleFactor }

    // Remembered, so recompositions keep the same controller and its back stack.
    val navController = rememberAnimatedNavController()
    val systemUiController = rememberSystemUiController()
    val coroutineScope = rememberCoroutineScope()
    // One remembered source serves the scrim's clickable, which has no indication, so taps on it
    // show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // These assignments run on every recomposition, not in an effect, but both values are
    // remembered, so each pass writes the same objects again.
    AppViewModel.instance.navController = navController
    AppViewModel.instance.systemUiController = systemUiController

    // Called outside the nav host, so it is scoped to whatever owner encloses AppView. The same
    // instance is passed to the private-game screen, its waiting screen and the create and players
    // overlays, which lets them share one state.
    val privateGameViewModel = viewModel<PrivateGameViewModel>()

    // The key is a constant, so this block runs once when AppView enters composition and is not
    // restarted by recomposition. It runs after the first composition, so the Splash start
    // destination is already showing when setup begins. Each call runs after the previous one
    // returns, so coroutineScope is only set once initialize has finished.
    LaunchedEffect(true) {
        AppServices.instance.start()
        // Hands Game a fresh deal, the shared rules instance, a fresh save object and a
        // multiplayer game.
        Game.instance.setup(GameDeal(), IxdazaRules.instance, GameSave(), MultiplayerIxdazaGame())
        AppViewModel.instance.initialize(forcePreview)
        AppViewModel.instance.coroutineScope = coroutineScope
    }

    CardTheme {
        // Gives maxWidth and maxHeight, which size and place the header as fractions of the
        // screen.
        BoxWithConstraints {
            // Takes every system back press and tries three things in order. An open overlay is
            // closed first. Otherwise, on the Game scene, the game handles it. Anywhere else,
            // AppViewModel goes back. For example, with Settings open over a game, the first press
            // only closes Settings and the second reaches the game.
            BackHandler {
                AnalyticsLogger.instance.logInfo("native_back_pressed")
                // Any non-null overlay counts, including one whose panel is not drawn, such as
                // TournamentResult off the Home scene.
                if (AppViewModel.instance.overlay.value != null) {
                    AppViewModel.instance.clearOverlay()
                } else if (AppViewModel.instance.scene.value == Screen.Game) {
                    // The safe calls mean that if onlineGame or showExitDialog is null, the press
                    // changes nothing.
                    if (Game.instance.options.isOnline) {
                        // An online game asks for confirmation before leaving
                        Game.instance.onlineGame?.showExitDialog?.value = true
                    } else {
                        // Offline games end at once for the local player, with no prompt.
                        Game.instance.exit(Game.instance.table.localPlayer)
                    }
                } else {
                    // Used on every scene except Game when no overlay is open.
                    AppViewModel.instance.goBack()
                }
            }

            // SideEffect runs after each successful composition of this scope. It re-hides the
            // system bars and applies the current themeColor on every pass, so the bar color
            // follows themeColor.
            SideEffect {
                systemUiController.isSystemBarsVisible = false
                systemUiController.setSystemBarsColor(AppViewModel.instance.themeColor.value)
            }

            Box {
                // The menu background is left out on Splash, so the splash screen draws without
                // it.
                if (AppViewModel.instance.scene.value != Screen.Splash) {
                    Image(
                        painter = painterResource(R.drawable.menu_background),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // The banner shows while infoState is non-null and fades on both edges.
                AnimatedVisibility(
                    visible = AppViewModel.instance.infoState.value != null,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Size and lift scale together: with scale 1.5 the banner is 210 by 135 dp
                        // and moved up 30 dp.
                        NotificationView(
                            AppViewModel.instance,
                            Modifier
                                .size((140 * scale).dp, (90 * scale).dp)
                                .offset(y = -(20 * scale).dp)
                        )
                    }
                }

                // Screens slide left when going deeper into the menus and right when going back
                AnimatedNavHost(navController, Screen.Splash.route) {
                    // Splash is the start route and sets no transitions of its own.
                    composable(Screen.Splash.route) {
                        SplashView(AppViewModel.instance)
                    }
                    // Each destination below picks its slide from the route it comes from
                    // (initialState) or goes to (targetState). Every tween is 500 ms.
                    composable(
                        Screen.Home.route,
                        enterTransition = {
                            if (initialState.destination.route != Screen.Splash.route) {
                                // Coming back to Home from any screen but Splash slides it in to
                                // the right, as a return.
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            } else {
                                // Null lets the host's default enter transition apply, so leaving
                                // Splash does not slide.
                                null
                            }
                        },
                        exitTransition = {
                            slideOutOfContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                        }
                    ) {
                        // Home's exit always slides left, whatever the target.
                        HomeView(AppViewModel.instance)
                    }
                    // Online sits one level below Home. It slides left when entered from Home,
                    // right when returning from a deeper screen, and right when leaving to Home.
                    composable(
                        Screen.Online.route,
                        enterTransition = {
                            if (initialState.destination.route == Screen.Home.route) {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            } else {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            }
                        },
                        exitTransition = {
                            if (targetState.destination.route == Screen.Home.route) {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            } else {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            }
                        }
                    ) {
                        OnlineView(AppViewModel.instance)
                    }
                    // Tournament sits one level below Online and uses the same rule, keyed on the
                    // Online route.
                    composable(
                        Screen.Tournament.route,
                        enterTransition = {
                            if (initialState.destination.route == Screen.Online.route) {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            } else {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            }
                        },
                        exitTransition = {
                            if (targetState.destination.route == Screen.Online.route) {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            } else {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            }
                        }
                    ) {
                        // The viewModel() call sits inside a nav destination, so its model is
                        // scoped to that back-stack entry and is dropped with it.
                        TournamentView(AppViewModel.instance, viewModel())
                    }
                    // Waiting counts as deeper than both Online and Tournament, so both branches
                    // slide left. Its exit checks only Online, so leaving to any other route
                    // slides left.
                    composable(
                        Screen.Waiting.route,
                        enterTransition = {
                            when (initialState.destination.route) {
                                Screen.Online.route ->
                                    slideIntoContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                                Screen.Tournament.route ->
                                    slideIntoContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                                else ->
                                    slideIntoContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            }
                        },
                        exitTransition = {
                            if (targetState.destination.route == Screen.Online.route) {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            } else {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            }
                        }
                    ) {
                        WaitingView(AppViewModel.instance)
                    }
                    // Local sits one level below Home and mirrors Online's rule.
                    composable(
                        Screen.Local.route,
                        enterTransition = {
                            if (initialState.destination.route == Screen.Home.route) {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            } else {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            }
                        },
                        exitTransition = {
                            if (targetState.destination.route == Screen.Home.route) {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            } else {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            }
                        }
                    ) {
                        LocalView(AppViewModel.instance)
                    }
                    // PrivateGame sits one level below Online and uses the same rule.
                    composable(
                        Screen.PrivateGame.route,
                        enterTransition = {
                            if (initialState.destination.route == Screen.Online.route) {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            } else {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            }
                        },
                        exitTransition = {
                            if (targetState.destination.route == Screen.Online.route) {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            } else {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            }
                        }
                    ) {
                        // The view model here is the outer shared instance, not one scoped to this
                        // entry, so its state outlives this destination.
                        PrivateGameView(AppViewModel.instance, privateGameViewModel)
                    }
                    // PrivateGameWaiting sits one level below PrivateGame and uses the same rule.
                    composable(
                        Screen.PrivateGameWaiting.route,
                        enterTransition = {
                            if (initialState.destination.route == Screen.PrivateGame.route) {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            } else {
                                slideIntoContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            }
                        },
                        exitTransition = {
                            if (targetState.destination.route == Screen.PrivateGame.route) {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                            } else {
                                slideOutOfContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                            }
                        }
                    ) {
                        PrivateGameWaitingView(AppViewModel.instance, privateGameViewModel)
                    }
                    // Game always enters sliding left and leaves sliding right, whichever route is
                    // on the other side.
                    composable(
                        Screen.Game.route,
                        enterTransition = {
                            slideIntoContainer(AnimatedContentScope.SlideDirection.Left, animationSpec = tween(500))
                        },
                        exitTransition = {
                            slideOutOfContainer(AnimatedContentScope.SlideDirection.Right, animationSpec = tween(500))
                        }
                    ) {
                        GameView(AppViewModel.instance)
                    }
                }

                // The header spans the full width and is 18 percent of the height, moved down 3
                // percent. With maxHeight 800 dp it is 144 dp tall, starting 24 dp from the top.
                // It is hidden on Splash.
                AnimatedVisibility(
                    visible = AppViewModel.instance.scene.value != Screen.Splash,
                    modifier = Modifier
                        .size(this@BoxWithConstraints.maxWidth, 18 * this@BoxWithConstraints.maxHeight / 100)
                        .offset(y = 0.03 * this@BoxWithConstraints.maxHeight),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    HeaderView(AppViewModel.instance, Modifier.fillMaxSize())
                }

                // Dimmed background behind overlays; tapping it closes the overlay
                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value != null,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // The scrim draws above the nav host and header but below the panels that
                    // follow, so only taps outside a panel reach it. Its clickable takes those
                    // taps, so screens underneath get none while an overlay is open.
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable(interactionSource = interactionSource, indication = null) {
                                AppViewModel.instance.clearOverlay()
                            },
                        color = Color.Black.copy(alpha = 0.4f)
                    ) {}
                }

                // overlay holds one value, so at most one of the panels compared with == below is
                // visible at a time. Profile, Rank, the private-game panels, Settings and Shop are
                // centred and fill the screen, and they scale and fade.
                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.Profile,
                    modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    ProfileView(AppViewModel.instance)
                }

                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.Rank,
                    modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    RankView(AppViewModel.instance)
                }

                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.PrivateGameCreate,
                    modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    // Shares the outer private-game view model with the PrivateGame screens.
                    PrivateGameCreateView(AppViewModel.instance, privateGameViewModel)
                }

                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.PrivateGamePlayers,
                    modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    PrivateGamePlayersView(AppViewModel.instance, privateGameViewModel)
                }

                // Resume only fades, and it gets no centring or fill modifier.
                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.Resume,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    ResumeView()
                }

                // adMessage does not depend on overlay, so this can show together with an overlay
                // panel. It draws above Profile to Resume and below Settings and everything after.
                AnimatedVisibility(
                    visible = AppViewModel.instance.adMessage.value != null,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // The value is read again inside the content, so while fading out
                    // RemoveAdsView may recompose with adMessage already null.
                    RemoveAdsView(AppViewModel.instance, AppViewModel.instance.adMessage.value)
                }

                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.Settings,
                    modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    // Outside the nav host, so this viewModel() is scoped like
                    // privateGameViewModel, not to a back-stack entry.
                    SettingsScreen(AppViewModel.instance, viewModel())
                }

                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.Shop,
                    modifier = Modifier.align(Alignment.Center).fillMaxSize(),
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    ShopView()
                }

                // While the Shop overlay is open, the paywall stays hidden even if a purchase is
                // in progress.
                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value != Screen.Shop && AppViewModel.instance.purchaseInProgress.value,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Visibility also needs purchaseInProgress to be true, and its drop hides the
                    // paywall even with no overlay.
                    PaywallView(AppViewModel.instance)
                }

                // About and AboutTournament scale and fade but get no alignment or fill modifier.
                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.About,
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    AboutView(AppViewModel.instance)
                }

                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.AboutTournament,
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    AboutTournamentView(AppViewModel.instance)
                }

                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.ReleaseNotes,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Release notes only fade.
                    ReleaseNotesView(AppViewModel.instance)
                }

                // Both conditions are needed. With TournamentResult set on another scene, the
                // scrim still shows, because it only checks that overlay is non-null.
                AnimatedVisibility(
                    visible = AppViewModel.instance.overlay.value == Screen.TournamentResult &&
                            AppViewModel.instance.scene.value == Screen.Home,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Hands the AnimatedVisibility scope to the shared composable that draws the
                    // result.
                    AppViewComposables.tournamentResultContent(this)
                }

                // Shown at once on start, then fades away
                AnimatedVisibility(
                    visible = AppViewModel.instance.loading.value,
                    enter = EnterTransition.None,
                    exit = fadeOut()
                ) {
                    // Drawn after every overlay except the snackbar, so while loading is true it
                    // covers them all. It appears with no enter animation and fades out when
                    // loading turns false.
                    AppViewComposables.adBackgroundContent(this)
                }

                // Last child, so snackbars draw above everything, including the loading cover. The
                // host state is read through .value, so if AppViewModel swaps in a new state, this
                // host follows it.
                SnackbarHost(
                    hostState = AppViewModel.instance.snackbarHostState.value,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 32.dp, end = 32.dp)
                )
            }
        }
    }
}
