/*
 * Builds a Compose profile screen: a title banner drawn over a scrollable column that lets the
 * player edit a username, link the account, copy their player id and request account deletion.
 * Screen state lives in two view models: ProfileViewModel holds the username and the
 * showDeleteAccountDialog flag, while AppViewModel supplies the player, the theme color and the
 * overlay. Deletion is a two-step flow: the red button only sets the flag, the flag makes
 * DeleteAccountDialog appear on the next recomposition, and only its confirm button calls
 * deleteAccount. Sizes pass through DimensionUtils scaling and switch between tablet and phone
 * values.
 */
package app.ui.profile

import android.graphics.BitmapFactory

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R

import app.ui.AppViewModel
import app.core.SoundPlayer
import app.ui.textfield.RoundedTextField
import app.ui.theme.FeedbackColor
import app.ui.link.LinkView as ProfileLinkingView
import app.ui.link.LinkViewModel as ProfileLinkingViewModel
import app.ui.units.DimensionUtils
import app.images.ImageResources
import app.images.ScreenSizeChecker
import app.ui.units.DimensionUtils.dpToPx as scaledSize

/**
 * The profile panel. Reading showDeleteAccountDialog, username, player and themeColor during
 * composition makes the panel recompose when any of them changes.
 */
@Composable
fun ProfileInformationsView(appViewModel: AppViewModel, viewModel: ProfileViewModel) {
    // remember has no keys, so the scale factor is read once when the panel first enters
    // composition and is reused after that.
    val factor = remember { DimensionUtils.scaleFactor }
    val clipboardManager = LocalClipboardManager.current
    val hapticFeedback = LocalHapticFeedback.current
    val currentContext = LocalContext.current
    // The bitmap is decoded only to read its pixel width, which sizes the title banner below. It
    // is remembered so the decode is not repeated on every recomposition.
    val titleBitmap = remember { BitmapFactory.decodeResource(currentContext.resources, ImageResources.popupTitleProfile) }
    val configuration = LocalConfiguration.current
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }

    // Delete account dialog
    if (viewModel.showDeleteAccountDialog.value) {
        // The three lambdas map by position to onDismiss (back press or tap outside), onConfirm
        // and onDismissed (the Cancel button).
        DeleteAccountDialog(
            appViewModel,
            {
                // Back press or tapping outside the dialog clears the flag that shows it, as
                // Cancel does.
                viewModel.showDeleteAccountDialog.value = false
            },
            {
                // Deletion is requested first, then the flag is cleared so the dialog goes away,
                // then the overlay is set to null.
                viewModel.deleteAccount()
                viewModel.showDeleteAccountDialog.value = false
                appViewModel.overlay.value = null
            },
            {
                viewModel.showDeleteAccountDialog.value = false
            })
    }

    // Children of a Box are drawn in order, so the title banner is drawn first and the content
    // column is laid over it. The column's top padding keeps its content below the banner.
    Box(
        modifier = Modifier
            .fillMaxSize()
    )
    {
        // Background popup title
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .width(
                    (DimensionUtils
                        .pxToDp(titleBitmap.width) + if ((isTablet)) 30 else 40).dp)
                .offset(y = (if ((isTablet)) -18 else -13).dp)
        ) {
            // The bar drawable is stretched with FillBounds across the full banner width. That
            // width is the title bitmap width in dp plus 30 dp on tablets or 40 dp on phones. For
            // example, a 200 dp title gives a 240 dp bar on a phone. The negative y offset lifts
            // the banner above the panel's top edge.
            Image(
                painter = rememberDrawablePainter(
                    ContextCompat.getDrawable(currentContext, R.drawable.popup_title_bar)),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                contentScale = ContentScale.FillBounds
            )
            // The title image is centered over the bar and nudged down 3 dp.
            Image(
                painter = painterResource(ImageResources.popupTitleProfile),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 3.dp),
                contentScale = ContentScale.FillBounds
            )
        }

        // The top padding of 70 dp on tablets or 40 dp on phones keeps the scrolling content below
        // the raised banner.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = (if ((isTablet)) 70 else 40).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only this inner column scrolls. Its scroll position is remembered across
            // recompositions.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                // Holds the sections in order: username, account, player id and delete button.
                // Each section title is the same 180-unit title_back plate shifted 18 px right,
                // with white text in the genovast font.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = (factor * 20).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Username title
                    Box(
                        modifier = Modifier
                            .width(scaledSize(180).dp)
                            .offset(x = DimensionUtils
                                .pxToDp(18).dp)
                    ) {
                        // Background
                        Image(
                            painter = rememberDrawablePainter(
                                ContextCompat.getDrawable(currentContext, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )

                        // Text
                        Text(
                            stringResource(R.string.PROFILE_USERNAME),
                            modifier = Modifier
                                .padding(start = scaledSize(16).dp)
                                .align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaledSize(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }

                    // Gaps use scaledSize, so spacing grows and shrinks with the same
                    // DimensionUtils conversion as the fonts and plates.
                    Spacer(modifier = Modifier.height(scaledSize(8).dp))

                    // Username
                    RoundedTextField(
                        appViewModel,
                        viewModel.username.value,
                        null,
                        appViewModel.themeColor.value,
                        Modifier
                            .fillMaxWidth(0.6f)
                            .padding(start = 16.dp)
                    ) { newValue: String ->
                        // Longer than 15 characters is only accepted while it shortens the name
                        if (newValue.length <= 15 || newValue.length < (viewModel.username.value
                                ?.length ?: 0)
                        )
                        {
                            // Example: with a stored 18-character name, a 17-character edit is
                            // accepted because it is shorter, but a 16-character edit of a
                            // 10-character name is rejected. A null stored name counts as length
                            // 0, so only edits of 15 characters or fewer pass.
                            viewModel.updateUsername(newValue)
                        }
                    }

                    // Account title
                    Spacer(modifier = Modifier.height(scaledSize(20).dp))
                    Box(
                        modifier = Modifier
                            .width(scaledSize(180).dp)
                            .offset(x = DimensionUtils
                                .pxToDp(18).dp)
                    ) {

                        // Background
                        Image(
                            painter = rememberDrawablePainter(
                                ContextCompat.getDrawable(currentContext, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )

                        // Text
                        Text(
                            stringResource(R.string.PROFILE_ACCOUNT),
                            modifier = Modifier
                                .padding(start = scaledSize(16).dp)
                                .align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaledSize(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }

                    // Leaves room between the account title and the linking section.
                    Spacer(modifier = Modifier.height(scaledSize(16).dp))

                    // Account linking
                    val profileLinkingViewModel = viewModel<ProfileLinkingViewModel>()
                    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so
                    // the linking state survives recomposition of this panel.
                    ProfileLinkingView(appViewModel, profileLinkingViewModel)
                    // Separates the linking section from the player id title.
                    Spacer(modifier = Modifier.height(scaledSize(20).dp))

                    // Player id title
                    Box(
                        modifier = Modifier
                            .width(scaledSize(180).dp)
                            .offset(x = DimensionUtils
                                .pxToDp(18).dp)
                    ) {
                        // Background
                        Image(
                            painter = rememberDrawablePainter(
                                ContextCompat.getDrawable(currentContext, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )

                        // Text
                        Text(
                            stringResource(R.string.PROFILE_PLAYER_ID),
                            modifier = Modifier
                                .padding(start = scaledSize(16).dp)
                                .align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaledSize(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }

                    // Player id, copied to the clipboard on click
                    Spacer(modifier = Modifier.height(scaledSize(16).dp))
                    // The whole row, id text and icon together, is the click target.
                    Row(
                        modifier = Modifier
                            .padding(start = scaledSize(20).dp)
                            .clickable
                            {
                                // The id is read when the click happens, not when the row was
                                // composed, so the copied text matches the current player. A
                                // missing player or id copies an empty string.
                                var playerId = appViewModel.player.value?.id
                                if (playerId == null)
                                {
                                    playerId = ""
                                }
                                clipboardManager.setText(AnnotatedString(playerId))
                                // The LongPress haptic is the only confirmation of the copy that
                                // this code gives.
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This is the same empty-string fallback as the click handler, read
                        // separately for display.
                        var playerId = appViewModel.player.value?.id
                        if (playerId == null)
                        {
                            playerId = ""
                        }

                        // The id is shown as plain white text. An empty string leaves only the
                        // copy icon visible.
                        Text(
                            playerId,
                            color = Color.White,
                            fontSize = scaledSize(16).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                        // Puts a fixed 6 dp gap between the id and the icon.
                        Spacer(modifier = Modifier.width(6.dp))

                        // Copy to clipboard icon
                        Image(
                            imageVector = ImageVector.vectorResource(id = R.drawable.ic_baseline_content_copy_24),
                            contentDescription = null,
                            modifier = Modifier
                                .size(scaledSize(20).dp, scaledSize(20).dp),
                            colorFilter = ColorFilter.tint(Color.White)
                        )
                    }

                    // Delete account button
                    Spacer(modifier = Modifier.height(scaledSize(32).dp))
                    // This row's start padding is a fixed 20 dp, while the player id row above
                    // uses scaledSize(20).
                    Row(
                        modifier = Modifier
                            .padding(start = 20.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // clip comes before clickable, so the click area and ripple are limited to
                        // the circle shape.
                        Surface(
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable
                                {
                                    // The click sound plays before the dialog opens.
                                    SoundPlayer.getInstance().playButton()
                                    // The click only sets the flag. Because the flag is read at
                                    // the top of this function, the dialog appears on the next
                                    // recomposition.
                                    viewModel.showDeleteAccountDialog.value = true
                                },
                            color = FeedbackColor.Red.color
                        ) {
                            // The label uses the default Text style, not the genovast font used by
                            // the other text in the panel.
                            Text(stringResource(R.string.PROFILE_DELETE_ACCOUNT))
                        }
                    }
                }
                // Adds a bottom margin inside the scroll area so the last row does not sit flush
                // against the scroll end.
                Spacer(modifier = Modifier.height(scaledSize(20).dp))
            }
        }
    }
}

/**
 * A stateless confirmation dialog: it holds no flag of its own, and the caller decides what each
 * callback does. onDismiss is for back press or tapping outside, onConfirm is for the red button
 * and onDismissed is for Cancel.
 */
@Composable
fun DeleteAccountDialog(
    appViewModel: AppViewModel,
    onDismiss: (() -> Unit),
    onConfirm: (() -> Unit),
    onDismissed: () -> Unit
)
{
    // The Material AlertDialog calls onDismissRequest for back press and for taps outside the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(backgroundColor = FeedbackColor.Red.color)
            ) {
                // The confirm button uses the same red FeedbackColor as the button that opened the
                // dialog.
                Text(stringResource(R.string.PROFILE_DELETE_ACCOUNT_CONFIRM))
            }
        },
        dismissButton = {
            Button(
                onClick = onDismissed,
                colors = ButtonDefaults.buttonColors(backgroundColor = appViewModel.themeColor.value)
            ) {
                // The Cancel button takes the app theme color, read from appViewModel when the
                // dialog composes.
                Text(stringResource(R.string.PROFILE_DELETE_ACCOUNT_CANCEL))
            }
        },
        text = {
            Text(stringResource(R.string.PROFILE_DELETE_ACCOUNT_MESSAGE))
        },
    )
}
