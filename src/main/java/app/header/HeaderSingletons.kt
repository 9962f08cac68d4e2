/*
 * Holds single, reused composable lambdas for a header. One draws the current player's compact
 * profile with coins shown. Three draw the edit, back and shop icons, each filling its box. The
 * last draws a background image inside an animated-visibility scope. Because they are object
 * fields, every call to a getter returns the same lambda instance.
 */
package app.header

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.velteno.ixdaza.R
import app.ui.profile.ProfileCompactView
import app.ui.AppViewModel

object HeaderSingletons {

    /**
     * Reads AppViewModel.instance.player with !!, so this must be composed only after a player
     * value is set, or it throws NullPointerException.
     */
    private val playerLambda: @Composable BoxScope.() -> Unit = {
        val player = AppViewModel.instance.player.value!!
        ProfileCompactView(player = player, showCoins = true)
    }

    private val editIconLambda: @Composable (BoxScope.() -> Unit) = {
        Image(
            painterResource(id = R.drawable.top_right_edit),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }

    private val backIconLambda: @Composable (BoxScope.() -> Unit) = {
        Image(painterResource(id = R.drawable.ic_round_back),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }

    private val shopIconLambda: @Composable (BoxScope.() -> Unit) = {
        Image(
            painterResource(id = R.drawable.top_right_shop),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }

    /**
     * Unlike the other lambdas, this one takes AnimatedVisibilityScope as its receiver rather than
     * BoxScope, so it fits AnimatedVisibility content slots.
     */
    private val backgroundLambda: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Image(
            painterResource(id = R.drawable.top_right_bck),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    }

    fun getPlayerLambda() = playerLambda
    fun getEditIconLambda() = editIconLambda
    fun getBackIconLambda() = backIconLambda
    fun getShopIconLambda() = shopIconLambda
    fun getBackgroundLambda() = backgroundLambda

}
