/*
 * Draws the full-screen splash background image, with no content description, as the first layer
 * of SplashView.
 */
package app.ui.splash

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.velteno.ixdaza.R

object SplashImageLambda {
    @Composable
    fun drawImage(animatedVisibilityScope: AnimatedVisibilityScope) {
        Image(
            painter = painterResource(id = R.drawable.splash),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
