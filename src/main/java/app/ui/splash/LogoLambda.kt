/*
 * Draws the logo drawable, undecorated and with no content description, filling whatever bounds
 * its caller sets.
 */
package app.ui.splash

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.velteno.ixdaza.R

object LogoLambda {
    @Composable
    fun drawLogo(animatedVisibilityScope: AnimatedVisibilityScope) {
        // fillMaxSize takes the 200-scaled-dp square that SplashView gives the logo's
        // AnimatedVisibility.
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }
}
