/*
 * Wraps each splash drawer in a stored composable lambda with an AnimatedVisibilityScope receiver,
 * so SplashView can pass it directly as AnimatedVisibility content; each lambda forwards its
 * receiver to its drawer.
 */
package app.ui.splash

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

object SplashComposables {
    val splashLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        SplashImageLambda.drawImage(this)
    }

    val logoLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        LogoLambda.drawLogo(this)
    }

    val logoTitleLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        LogoTitleLambda.drawLogoTitle(this)
    }
}
