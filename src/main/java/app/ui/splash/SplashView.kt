/*
 * Shows a timed splash sequence on a black background and then moves on to the home screen. Three
 * flags held in remembered state drive three AnimatedVisibility layers: a full-screen image, a
 * logo above centre and a title below centre. One launched coroutine logs the screen, resumes
 * ambient sound, then flips the flags after fixed delays and finally calls navigateTo on the view
 * model. The full-screen layer is composed only when its drawable resolves.
 */
package app.ui.splash

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.ui.units.DimensionUtils
import app.core.SoundPlayer
import app.core.ScreenTracker
import app.ui.AppViewModel
import app.ui.AppViewModel.AppScreen
import com.velteno.ixdaza.R
import androidx.compose.animation.ExperimentalAnimationApi

@OptIn(ExperimentalAnimationApi::class)
@Composable
fun SplashView(appViewModel: AppViewModel) {
    var showLogoTitle by remember { mutableStateOf(false) }
    var showLogo by remember { mutableStateOf(false) }
    // The splash image starts visible with no enter animation, while the logo and the title start
    // hidden and animate in.
    var showSplash by remember { mutableStateOf(true) }
    val context = LocalContext.current
    
    // Vérifier si l'image splash existe
    val hasSplashDrawable = remember(R.drawable.splash) {
        try {
            ContextCompat.getDrawable(context, R.drawable.splash) != null
        } catch (e: Exception) {
            // A missing or unloadable drawable counts as absent, so the image layer is skipped and
            // the black background shows instead.
            false
        }
    }

    // Keyed on a constant, so the sequence runs once while SplashView stays composed: the title
    // enters at 0.5 s, the splash fades out and the logo enters at 3 s, and navigation happens at
    // 5 s.
    LaunchedEffect(true) {
        ScreenTracker.trackScreen("splash_view", "SplashView")
        SoundPlayer.getInstance().resumeAmbient()
        kotlinx.coroutines.delay(500)
        showLogoTitle = true
        kotlinx.coroutines.delay(2500)
        // Hiding the splash and showing the logo in the same step makes the splash fade-out and
        // the logo's entry overlap.
        showSplash = false
        showLogo = true
        kotlinx.coroutines.delay(2000)
        appViewModel.navigateTo(AppScreen.Home)
    }

    // Utiliser BoxWithConstraints pour accéder aux dimensions
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color.Black)
    ) {
        // Height in dp as a Float; on an 800 dp tall screen the logo moves up 40 dp (5%) and the
        // title moves down 160 dp (20%) from centre.
        val maxHeightValue = maxHeight.value
        
        // Image splash - seulement si le drawable existe
        if (hasSplashDrawable) {
            AnimatedVisibility(
                visible = showSplash,
                modifier = Modifier.fillMaxSize().align(Alignment.Center),
                exit = fadeOut(animationSpec = spring(stiffness = 50f)),
                content = SplashComposables.splashLambda
            )
        }

        // Logo - offset de -5%
        AnimatedVisibility(
            visible = showLogo,
            modifier = Modifier
                .size(DimensionUtils.scaled(200).dp, DimensionUtils.scaled(200).dp)
                .align(Alignment.Center)
                .offset(y = (-maxHeightValue * 0.05).dp),
            enter = scaleIn(animationSpec = spring(stiffness = 25f)) +
                fadeIn(animationSpec = spring(stiffness = 50f)),
            content = SplashComposables.logoLambda
        )

        // LogoTitle - offset de +20%
        AnimatedVisibility(
            visible = showLogoTitle,
            modifier = Modifier
                .size(DimensionUtils.scaled(200).dp, DimensionUtils.scaled(200).dp)
                .align(Alignment.Center)
                .offset(y = (maxHeightValue * 0.20).dp),
            enter = scaleIn(animationSpec = spring(stiffness = 50f)) +
                fadeIn(animationSpec = spring(stiffness = 50f)),
            content = SplashComposables.logoTitleLambda
        )
    }
}
