/*
 * Draws the popup for creating a private room as a card centered over the screen, with a stretched
 * background image, a close button and a column of form controls stacked on top. The form reads
 * `roomName`, `selectedMode`, `selectedLevel` and `creating` from `PrivateGameViewModel`, so each
 * change to them recomposes the matching control. Edits and choices go back through `roomName`,
 * `selectMode` and `selectLevel`. The create button launches `createGame`, and the close button
 * asks `appViewModel` to clear the overlay. Every control plays the button sound before acting.
 */
package ui.privategame

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.ui.segmented.SegmentedView
import app.ui.textfield.RoundedTextField
import app.ui.units.DimensionUtils.dpToPx
import app.ui.AppViewModel
import app.core.SoundPlayer
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import kotlinx.coroutines.launch

@Composable
fun PrivateGameCreateView(appViewModel: AppViewModel, viewModel: PrivateGameViewModel) {
    // `createGame` is launched in this scope rather than called directly. Because the scope
    // belongs to the composition, that work is cancelled if the popup leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // `BoxWithConstraints` exposes `maxWidth` to size the card. For example, an 800dp-wide screen
    // gives a 480dp card, and its height follows the content.
    BoxWithConstraints {
        // The popup takes 60% of the available width
        Surface(
            modifier = Modifier
                .width((maxWidth.value * 0.6).dp)
                .align(Alignment.Center),
            color = Color.Transparent
        ) {
            // Surface lays its children out in a box, so the background image, the close row and
            // the form column are stacked on top of each other rather than placed one after
            // another.
            val popupBack = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back))

            // `matchParentSize` makes the background take the size the form column gives the
            // Surface, without adding to it. `FillBounds` stretches the drawable to that size
            // whatever its aspect ratio.
            Image(
                painter = popupBack,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds
            )

            // The close button sits in a full-width row at the top-start corner, drawn over the
            // form rather than pushing it down.
            Row(modifier = Modifier.fillMaxWidth())
            {

                Image(
                    painter = painterResource(R.drawable.close_button),
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = dpToPx(40).dp, height = dpToPx(40).dp)
                        .offset(x = -dpToPx(6).dp, y = dpToPx(6).dp)
                        .clickable {
                            // The sound is played before the overlay is cleared, so it is heard
                            // even as the popup goes away.
                            SoundPlayer.getInstance().playButton()
                            appViewModel.clearOverlay()
                        }
                )
            }


            // This column decides the popup's height. The 20dp spacers at its top and bottom are
            // the card's vertical margins.
            Column(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(20.dp))

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = dpToPx(8).dp, end = dpToPx(8).dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        stringResource(R.string.CREATE_PRIVATE_ROOM),
                        color = Color.White,
                        fontSize = dpToPx(22).sp,
                        fontFamily = FontFamily(Font(R.font.genovast)),
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(dpToPx(16).dp))

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.ROOM_NAME),
                            color = Color.White,
                            fontSize = dpToPx(15).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )

                        Spacer(Modifier.width(dpToPx(12).dp))


                        // The field is controlled by the view model. It shows `roomName.value`,
                        // and each edit writes the new text back, which recomposes the field with
                        // that text.
                        RoundedTextField(
                            appViewModel,
                            viewModel.roomName.value,
                            null,
                            Color.White,
                            valueDidChange = { viewModel.roomName.value = it }
                        )
                    }



                    Spacer(Modifier.height(dpToPx(8).dp))


                    // The rule text is chosen by using `selectedMode` as an index into a
                    // three-item list. Index 1, for example, shows the Contree rule text. The
                    // order must match the segment labels below, and a value outside 0–2 throws
                    // when the list is indexed.
                    Text(
                        listOf(
                            stringResource(R.string.GAME_SELECT_IXDAZA_RULE),
                            stringResource(R.string.GAME_SELECT_CONTREE_RULE),
                            stringResource(R.string.GAME_SELECT_IXDAZA_SA_RULE)
                        )[viewModel.selectedMode.value],
                        color = Color.White,
                        fontSize = 13.sp,
                        fontFamily = FontFamily(Font(R.font.genovast)),
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(dpToPx(1).dp))

                    // The tapped index is passed to `selectMode` instead of being stored here. The
                    // highlighted segment only changes once `selectedMode` does, and that change
                    // also switches the rule text above.
                    SegmentedView(
                        height = 95,
                        items = listOf(
                            stringResource(R.string.IXDAZA_MODE),
                            stringResource(R.string.CONTREE_MODE),
                            stringResource(R.string.IXDAZA_SA_MODE)
                        ),
                        selectedIndex = viewModel.selectedMode.value
                    ) { viewModel.selectMode(it) }

                    // Together with the next spacer, this leaves a 16-unit gap before the points
                    // label.
                    Spacer(Modifier.height(dpToPx(12).dp))


                    Spacer(Modifier.height(dpToPx(4).dp))

                    Text(
                        text = stringResource(R.string.NB_POINTS_MAX),
                        color = Color.White,
                        fontSize = dpToPx(15).sp,
                        fontFamily = FontFamily(Font(R.font.genovast))
                    )

                    Spacer(Modifier.height(dpToPx(4).dp))

                    // The labels come from the first three entries of `stakeOptions`, so it needs
                    // at least three entries. `selectedLevel` is the index of the highlighted
                    // entry, and taps go through `selectLevel`.
                    SegmentedView(
                        items = listOf(
                            PrivateGameViewModel.stakeOptions[0].toString(),
                            PrivateGameViewModel.stakeOptions[1].toString(),
                            PrivateGameViewModel.stakeOptions[2].toString()
                        ),
                        selectedIndex = viewModel.selectedLevel.value
                    ) { viewModel.selectLevel(it) }



                    Spacer(Modifier.height(dpToPx(16).dp))



                    // `paint` comes before `padding`, so the button image fills the padded area
                    // too. `clickable` also comes before `padding`, so the whole painted area
                    // reacts to taps.
                    Row(
                        modifier = Modifier
                            .paint(
                                rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_knock)),
                                contentScale = ContentScale.FillBounds
                            )
                            .clickable(
                                onClick = {
                                    SoundPlayer.getInstance().playButton()
                                    scope.launch { viewModel.createGame()}
                                          },
                            )
                            .padding(
                                start = dpToPx(32).dp,
                                top = dpToPx(10).dp,
                                end = dpToPx(32).dp,
                                bottom = dpToPx(10).dp
                            ),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The Box lets the spinner overlap the label. The label stays laid out
                        // while hidden, so the button keeps its size when the spinner appears and
                        // goes away.
                        Box {
                            // While creating, the label keeps its place but is hidden behind the spinner
                            Text(
                                stringResource(R.string.CREATE),
                                color = if (viewModel.creating.value) Color.Transparent else Color.White,
                                fontSize = dpToPx(20).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                            // The spinner is only shown while `creating` is true. It is centered
                            // in the box on the label's place, so it fits inside the button.
                            if (viewModel.creating.value)
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .size(width = dpToPx(25).dp, height = dpToPx(25).dp)
                                        .align(Alignment.Center),
                                    color = Color.White
                                )
                        }
                    }
                }

                // Bottom margin that matches the 20dp top spacer, so the form sits evenly inside
                // the stretched background.
                Spacer(Modifier.height(20.dp))

            }
        }
    }
}
