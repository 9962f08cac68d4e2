/*
 * Draws an app header bar in which every piece is sized as a fraction of the height the parent
 * allows. A back button at the start edge is shifted left by the view model's offsetAnimatable
 * value, which is snapped to the button's own width on first composition, so lowering that value
 * toward zero slides the button into view. Beside it sits either a profile avatar button when a
 * player exists, or a create-account button when there is no player and createAccountVisible is
 * set. The end edge holds a shop button with a backdrop, shown only with a player outside the game
 * screen, and a settings button that is always shown. Taps play the button sound first and then
 * open an overlay, or, for back, go through onBackButtonClick, which behaves differently during a
 * game.
 */
package app.header

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.SoundPlayer
import app.ui.AppViewModel
import app.ui.AppViewModel.AppScreen
import app.ui.buttons.HeaderButton
import app.ui.units.DimensionUtils
import game.Game
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import androidx.core.content.ContextCompat

/**
 * Reads player, scene and createAccountVisible through .value during composition, so what appears
 * depends on those values at the time this composable runs.
 */
@Composable
fun HeaderView(
    appViewModel: AppViewModel,
    modifier: Modifier = Modifier,
) {

    // The with block lets offsetAnimatable, backButtonOffset, scene and showOverlay be used below
    // without the appViewModel prefix.
    with(appViewModel) {
        BoxWithConstraints(modifier) {

            // maxWidth and maxHeight are Dp values; .value takes the raw number so the layout math
            // runs on plain doubles and is turned back into Dp with .dp where it is applied.
            val width = maxWidth.value.toDouble()
            val height = maxHeight.value.toDouble()

            // With a 60 dp header the menu icons are 48 dp square, so the shop area is 2.6 × 48 =
            // 124.8 dp wide, and the avatar box is 168 dp wide.
            val menuIconSize = height * 0.8
            val avatarSize = height * 2.8

            // With a 60 dp header, availableHeight is 45 dp and backButtonWidth is 26.55 dp. The back
            // button's start offset is its width, so shifting by it moves the button fully off the start
            // edge.
            val availableHeight = height * 0.75
            val backButtonWidth = availableHeight * 0.59

            // Captured once here for the visibility checks on the shop side.
            val player = appViewModel.player.value

            // Five percent of the width; on a 400 dp wide header the avatar is pushed 20 dp in
            // from the start edge.
            val hPadding = width * 0.05

            // place the back button at its starting offset
            LaunchedEffect(true) {
                // LaunchedEffect(true) runs once when the header enters composition; snapTo jumps
                // without animating, so the back button starts out fully hidden instead of sliding
                // out.
                offsetAnimatable.snapTo(backButtonWidth.toFloat())
                // Stores the same hidden offset in the view model so it matches the animatable's
                // starting value.
                backButtonOffset = backButtonWidth.toFloat()
            }

            //freccia back *************************************************************
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = -offsetAnimatable.value.dp)
            ) {

                // The button is backButtonWidth wide, the same distance the enclosing box is shifted left.
                // Animating offsetAnimatable from backButtonWidth to 0 slides it from hidden to fully
                // shown.
                HeaderButton(
                    modifier = Modifier
                        .size(width = backButtonWidth.dp, height = availableHeight.dp)
                        .align(Alignment.CenterStart),
                    onClick = { onBackButtonClick(appViewModel = appViewModel) },
                    content = HeaderSingletons.getBackIconLambda()
                )

                //PROFILE *************************************************************
                if (AppViewModel.instance.player.value != null) {
                    // Fades the avatar out on the Game, Waiting and PrivateGameWaiting scenes;
                    // when there is no player at all, the enclosing if drops it without any fade.
                    AnimatedVisibility(
                        visible = (AppViewModel.instance.player.value != null) && (appViewModel.scene.value != AppScreen.Game && appViewModel.scene.value != AppScreen.Waiting && appViewModel.scene.value != AppScreen.PrivateGameWaiting),
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(width = avatarSize.dp, height = height.dp)
                            .offset(x = hPadding.dp),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        // A tap plays the button sound and then opens the Profile overlay.
                        HeaderButton(
                            onClick = {
                                SoundPlayer.instance.playButton()
                                appViewModel.showOverlay(AppScreen.Profile)
                            },
                            content = HeaderSingletons.getPlayerLambda()
                        )
                    }
                } else if (appViewModel.createAccountVisible.value) {

                    // Background Image
                    Box(
                        modifier = Modifier
                            .size(DimensionUtils.dpToPx(200).dp)
                            .padding(start = 32.dp)
                            .clickable {
                                // The sound plays before createAccount() is called.
                                SoundPlayer.instance.playButton()
                                appViewModel.createAccount()
                            }
                    )
                    {

                        // This create-account button appears only when there is no player and
                        // createAccountVisible is true. Tapping it plays the button sound and then calls
                        // createAccount().
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(LocalContext.current, R.drawable.button_knock)),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )

                        // The label is centred over the button image that fills the same 200-unit
                        // box.
                        Text(
                            modifier = Modifier
                                .align(Alignment.Center),
                            text = stringResource(id = R.string.CREATE_NEW_ACCOUNT),
                            color = Color.White,
                            fontSize = DimensionUtils.dpToPx(16).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)),
                            textAlign = TextAlign.Center
                        )

                    }
                }
            }

            // shop *************************************************************
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(width = (2.6 * menuIconSize).dp, height = menuIconSize.dp)
            ) {
                // This inner box fills the shop area so the backdrop and the icon row share the
                // same bounds.
                Box(modifier = Modifier.fillMaxSize()) {

                    // The backdrop behind the icons uses the same condition as the shop icon, so
                    // both fade in and out together.
                    AnimatedVisibility(
                        visible = (player != null) && appViewModel.scene.value != AppScreen.Game,
                        modifier = Modifier
                            .fillMaxSize(),
                        enter = fadeIn(),
                        exit = fadeOut(),
                        content = HeaderSingletons.getBackgroundLambda()
                    )

                    // The row is pinned to the end edge and moved back by dpToPx(5); the shop icon
                    // is then offset right and the settings icon left by that same amount.
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .offset(x = -DimensionUtils.dpToPx(5).dp)
                    ) {
                        // Vuoi il negozio? ******************************************************************
                        AnimatedVisibility(
                            visible = player != null && scene.value != AppScreen.Game,
                            modifier = Modifier
                                .size(width = menuIconSize.dp, height = menuIconSize.dp)
                                .offset(x = DimensionUtils.dpToPx(5).dp),
                            enter = fadeIn(),
                            exit = fadeOut(),
                        ) {
                            // A tap plays the button sound and then opens the Shop overlay.
                            HeaderButton(
                                onClick = {
                                    SoundPlayer.instance.playButton()
                                    appViewModel.showOverlay(AppScreen.Shop)
                                },
                                content = HeaderSingletons.getShopIconLambda()
                            )
                        }

                        //settings ******************************************************************
                        HeaderButton(
                            modifier = Modifier
                                .size(width = menuIconSize.dp, height = menuIconSize.dp)
                                .offset(x = -DimensionUtils.dpToPx(5).dp),
                            onClick = {
                                SoundPlayer.instance.playButton()
                                appViewModel.showOverlay(AppScreen.Settings)
                            },
                            content = HeaderSingletons.getEditIconLambda()
                        )
                    }
                }
            }
        }
    }
}

/**
 * Every press plays the button sound. On the Game scene it either raises the hint flag, when hints
 * are enabled, or resumes the game from its current state. On every other scene it calls goBack on
 * the view model.
 */
private fun onBackButtonClick(
    appViewModel: AppViewModel,
) {
    SoundPlayer.instance.playButton()

    // During a game the back button shows a hint or resumes the game instead of navigating back
    if (appViewModel.scene.value == AppScreen.Game) {
        // Game.instance is read on each press, so the settings and table used are those in place
        // at that moment.
        val game = Game.instance
        if (game.settings.hintEnabled)
            // Because of the safe calls, nothing happens when the table or its showHint holder is
            // null.
            game.table?.showHint?.value = true
        else
            game.resume(game.state.current)

    } else
        appViewModel.goBack()
}
