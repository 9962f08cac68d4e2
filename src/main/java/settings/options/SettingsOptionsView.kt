/*
 * Draws the options popup: a fixed title bar at the top and, beneath it, a vertically scrolling
 * list of setting sections for deck style, six AI player names, AI level, speed, automatic pass,
 * sound, music and emoji hiding. Every section pairs a header chip (a stretched background image
 * with a localized label) with a control. Each control reads its current value from
 * SettingsViewModel during composition and sends changes back only through that view model's
 * setter methods. AppViewModel is only passed on to the name fields, together with its theme
 * color. Sizes come from DimensionUtils, either as N * scaleFactor or through the scaled and
 * pxToDp helpers, and a tablet check adjusts the title bar and the top padding.
 */
package settings.options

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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import app.prefs.GameSettings.DeckStyle
import app.settings.SettingsViewModel
import app.ui.segmented.SegmentedView as segmentedView
import app.ui.textfield.RoundedTextField
import app.ui.AppViewModel
import app.images.ScreenSizeChecker
import app.ui.units.DimensionUtils
import app.images.ImageResources
import app.ui.units.DimensionUtils.dpToPx as scaled
import com.velteno.ixdaza.R

/**
 * Holds no mutable state of its own. Every selection shown here is read from settingsViewModel,
 * and every tap or edit only calls one of its setters, so what the screen shows after an
 * interaction depends on the view model publishing the new value.
 */
@Composable
fun SettingsOptionsView(
    appViewModel: AppViewModel, settingsViewModel: SettingsViewModel
) {
    // scaleFactor is read once, when this composable enters composition, and reused for every (N *
    // scale).dp size below; for example, a scale of 1.5 turns the 50 used for the first deck icons
    // into 75.dp.
    val scale = remember { DimensionUtils.scaleFactor }
    // The context supplies resources for the bitmap decode below and for the drawables loaded
    // through ContextCompat.getDrawable in each header.
    val context = LocalContext.current
    // Decoded once and kept across recompositions. Only its pixel width is used, to size the title
    // bar, while the visible title image is drawn separately from the same resource id through
    // painterResource.
    val titleBitmap = remember { BitmapFactory.decodeResource(context.resources, ImageResources.popupTitleOptions) }
    val configuration = LocalConfiguration.current
    // Remembered without a key, so the tablet result from the first composition is kept while this
    // composable stays in composition; a later configuration value does not rerun the check.
    val isBigScreen = remember {
        ScreenSizeChecker.isTablet(configuration)
    }
    // The outer Box layers the title bar over the content column. Because the title bar lives
    // outside the scrolling column, it stays in place while the options scroll beneath it.
    Box(modifier = Modifier.fillMaxSize()) {

        // title bar, sized from the title image width
        Box(modifier = Modifier.align(Alignment.TopCenter)
            .width((DimensionUtils.pxToDp(titleBitmap.width) + if (isBigScreen) 30 else 40).dp)
            .offset(y = (if (isBigScreen) -18 else -13).dp)
        ) {
            // Background bar stretched with FillBounds to the enclosing Box, whose width is the
            // title bitmap width passed through pxToDp plus 30 on tablets or 40 otherwise; a
            // pxToDp result of 200 gives 230.dp or 240.dp. The negative y offset of -18 or -13
            // lifts the bar above the top edge of this screen's area.
            Image(
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_bar)),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                contentScale = ContentScale.FillBounds
            )
            // The title image is centered on the bar and nudged 3.dp down. The bar's width is
            // derived from this same resource's bitmap, so it stays wider than the image by the 30
            // or 40 margin.
            Image(
                painter = painterResource(id = ImageResources.popupTitleOptions),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).offset(y = 3.dp),
                contentScale = ContentScale.FillBounds
            )
        }
        // Content starts 80.dp from the top on tablets and 50.dp otherwise, leaving room below the
        // title bar.
        Column(
            modifier = Modifier.fillMaxSize().padding(top = (if (isBigScreen) 80 else 50).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only this inner column scrolls. Sections stack in the order written; the first has
            // 10 * scale top padding and each later one 30 * scale, and all of them keep 16 *
            // scale padding at the end.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {

                // deck selector
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = (10 * scale).dp, end = (16 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Header chip with a fixed width of scaled(160), shifted right by pxToDp(18);
                    // its width does not depend on the label. The same Box, Image and Text pattern
                    // repeats for every later section, with only the width and string changed: 280
                    // for AI level, 180 for speed, 350 for automatic pass and 160 for the others.
                    Box(modifier = Modifier.width(scaled(160).dp)
                        .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        // title_back is loaded through ContextCompat and stretched with
                        // FillBounds, so the drawable always covers the whole chip width set on
                        // the Box.
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        // The label is anchored to the chip's start edge with a scaled(16) inset,
                        // drawn in white at scaled(17).sp in the bundled font; every section
                        // header uses these same text settings.
                        Text(
                            text = stringResource(R.string.DECK),
                            modifier = Modifier.padding(start = scaled(16).dp).align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaled(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }
                    Spacer(modifier = Modifier.height(scaled(16).dp))
                    // The deck row is indented scaled(20) from the column start, which is the same
                    // indent the segmented controls use in the later sections.
                    Column(modifier = Modifier.padding(start = scaled(20).dp)) {
                        Row {
                            // Each deck icon is clipped to a circle before clickable is applied,
                            // so the touch feedback stays inside the circle. The alpha is chosen
                            // from the current deckStyle: 1.0 when this icon's style is selected
                            // and 0.5 otherwise. A tap only passes DeckStyle.French to
                            // setDeckStyle; the highlight moves once deckStyle reports the new
                            // value.
                            Image(
                                painter = painterResource(id = R.drawable.fr),
                                contentDescription = null,
                                modifier = Modifier.size((50 * scale).dp)
                                    .clip(CircleShape)
                                    .clickable { settingsViewModel.setDeckStyle(DeckStyle.French) }
                                    .alpha(if (settingsViewModel.deckStyle.value == DeckStyle.French) 1.0f else 0.5f),
                                contentScale = ContentScale.FillBounds
                            )

                            // Gaps between the first three icons are 4 * scale, so at scale 1
                            // those three icons and their two gaps take 3 × 50 + 2 × 4 = 158.dp of
                            // the row.
                            Spacer(modifier = Modifier.width((4 * scale).dp))
                            Image(
                                painter = painterResource(id = R.drawable.gb),
                                contentDescription = null,
                                modifier = Modifier.size((50 * scale).dp)
                                    .clip(CircleShape)
                                    .clickable { settingsViewModel.setDeckStyle(DeckStyle.English) }
                                    .alpha(if (settingsViewModel.deckStyle.value == DeckStyle.English) 1.0f else 0.5f),
                                contentScale = ContentScale.FillBounds
                            )
                            Spacer(modifier = Modifier.width((4 * scale).dp))
                            // Third icon; it selects DeckStyle.English2 and follows the same alpha
                            // rule as the two before it.
                            Image(
                                painter = painterResource(id = R.drawable.deck_en2_),
                                contentDescription = null,
                                modifier = Modifier.size((50 * scale).dp)
                                    .clip(CircleShape)
                                    .clickable { settingsViewModel.setDeckStyle(DeckStyle.English2) }
                                    .alpha(if (settingsViewModel.deckStyle.value == DeckStyle.English2) 1.0f else 0.5f),
                                contentScale = ContentScale.FillBounds
                            )
                            Spacer(modifier = Modifier.width(scaled(4).dp))
                            // The last icon and the spacer before it are sized with scaled(50) and
                            // scaled(4) rather than by multiplying by scale. When another style is
                            // selected, the Simple icon fades to 0.3 instead of 0.5.
                            Image(
                                painter = painterResource(id = R.drawable.cd_si),
                                contentDescription = null,
                                modifier = Modifier.size(scaled(50).dp)
                                    .clip(CircleShape)
                                    .clickable { settingsViewModel.setDeckStyle(DeckStyle.Simple) }
                                    .alpha(if (settingsViewModel.deckStyle.value == DeckStyle.Simple) 1.0f else 0.3f),
                                contentScale = ContentScale.FillBounds
                            )
                        }
                    }
                }


                // AINames
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = (30 * scale).dp, end = (16 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This section's Column centers its children, so the header chip is wrapped in
                    // a full-width Row with Arrangement.Start to keep it at the start edge, in
                    // line with the other headers.
                    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
                        Box(modifier = Modifier.width(scaled(160).dp)
                            .offset(x = DimensionUtils.pxToDp(18).dp)
                        ) {
                            Image(
                                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize().align(Alignment.Center),
                                contentScale = ContentScale.FillBounds
                            )
                            Text(
                                text = stringResource(R.string.AINAMES),
                                modifier = Modifier.padding(start = scaled(16).dp).align(Alignment.CenterStart),
                                color = Color.White,
                                fontSize = scaled(17).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                        }
                    }
                    // Spacing here uses 16 * scale, while the neighboring sections use scaled(16)
                    // for the same gap.
                    Spacer(modifier = Modifier.height((16 * scale).dp))
                    // Six name fields are laid out in two rows of three. Each field has weight 1f,
                    // so in a row of width W the three split whatever is left after the two 8 *
                    // scale gaps; for example, W = 316 at scale 1 gives (316 − 16) / 3 = 100 for
                    // each field.
                    Column(modifier = Modifier.padding(start = scaled(16).dp)) {
                        Row(horizontalArrangement = Arrangement.SpaceEvenly) {
                            // Field i shows aiNames.value[i] and reports each edit to setAiName
                            // with the same index i, so display and update always refer to the
                            // same slot. aiNames must hold at least six entries, or the indexing
                            // throws while composing. Every field also receives the current theme
                            // color from appViewModel.
                            RoundedTextField(appViewModel, settingsViewModel.aiNames.value[0], hint = null, appViewModel.themeColor.value, modifier = Modifier.weight(1f), valueDidChange = { settingsViewModel.setAiName(it, 0) })
                            Spacer(modifier = Modifier.width((8 * scale).dp))
                            RoundedTextField(appViewModel, settingsViewModel.aiNames.value[1], hint = null, appViewModel.themeColor.value, modifier = Modifier.weight(1f), valueDidChange = { settingsViewModel.setAiName(it, 1) })
                            Spacer(modifier = Modifier.width((8 * scale).dp))
                            RoundedTextField(appViewModel, settingsViewModel.aiNames.value[2], hint = null, appViewModel.themeColor.value, modifier = Modifier.weight(1f), valueDidChange = { settingsViewModel.setAiName(it, 2) })
                        }
                        Spacer(modifier = Modifier.height((8 * scale).dp))
                        // The second row covers indices 3 to 5 and keeps the same pairing between
                        // the displayed index and the setter index.
                        Row(horizontalArrangement = Arrangement.SpaceEvenly) {
                            RoundedTextField(appViewModel, settingsViewModel.aiNames.value[3], hint = null, appViewModel.themeColor.value, modifier = Modifier.weight(1f), valueDidChange = { settingsViewModel.setAiName(it, 3) })
                            Spacer(modifier = Modifier.width((8 * scale).dp))
                            RoundedTextField(appViewModel, settingsViewModel.aiNames.value[4], hint = null, appViewModel.themeColor.value, modifier = Modifier.weight(1f), valueDidChange = { settingsViewModel.setAiName(it, 4) })
                            Spacer(modifier = Modifier.width((8 * scale).dp))
                            RoundedTextField(appViewModel, settingsViewModel.aiNames.value[5], hint = null, appViewModel.themeColor.value, modifier = Modifier.weight(1f), valueDidChange = { settingsViewModel.setAiName(it, 5) })
                        }
                    }
                }


                // AILEVEL
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = (30 * scale).dp, end = (16 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // This section aligns its children at the start, so the segmented control
                    // below sits under the chip at the scaled(20) indent.
                    Box(modifier = Modifier.width(scaled(280).dp)
                        .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        Text(text = stringResource(R.string.AILEVEL),
                            modifier = Modifier.padding(start = scaled(16).dp).align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaled(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)))
                    }
                    Spacer(modifier = Modifier.height(scaled(16).dp))
                    // selectedIndex is the raw aiLevel value, and the tapped index goes straight
                    // to setAiLevel. Values 0, 1 and 2 therefore match the easy, normal and hard
                    // labels in list order; a value outside 0..2 has no matching label here.
                    segmentedView(
                        modifier = Modifier.padding(start = scaled(20).dp),
                        items = listOf(stringResource(R.string.AI_EASY),
                            stringResource(R.string.AI_NORMAL), stringResource(R.string.AI_HARD)),
                        selectedIndex = settingsViewModel.aiLevel.value,
                        didSelect = { settingsViewModel.setAiLevel(it) }
                    )
                }


                // SPEED
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = (30 * scale).dp, end = (16 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(modifier = Modifier.width(scaled(180).dp)
                        .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        Text(text = stringResource(R.string.SPEED),
                            modifier = Modifier.padding(start = scaled(16).dp).align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaled(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)))
                    }
                    Spacer(modifier = Modifier.height(scaled(16).dp))
                    // This control uses the same index-as-value scheme: speed values 0, 1 and 2
                    // match the slow, normal and fast labels, and a tap passes the index unchanged
                    // to setSpeed.
                    segmentedView(
                        modifier = Modifier.padding(start = scaled(20).dp),
                        items = listOf(stringResource(R.string.SPEED_SLOW),
                            stringResource(R.string.SPEED_NORMAL), stringResource(R.string.SPEED_FAST)),
                        selectedIndex = settingsViewModel.speed.value,
                        didSelect = { settingsViewModel.setSpeed(it) }
                    )
                }


                // AUTOMATIC PASS
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = (30 * scale).dp, end = (16 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The widest header chip, scaled(350); otherwise it is built exactly like the
                    // chips above.
                    Box(modifier = Modifier.width(scaled(350).dp)
                        .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        Text(text = stringResource(R.string.AUTOMATICPASS),
                            modifier = Modifier.padding(start = scaled(16).dp).align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaled(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)))
                    }
                    Spacer(modifier = Modifier.height(scaled(16).dp))
                    // Boolean settings map true to index 0 (YES) and false to index 1 (NO). On a
                    // tap, `it == 0` converts the index back to a boolean, so tapping NO calls
                    // setAutomaticPass(false) and tapping YES calls setAutomaticPass(true).
                    segmentedView(
                        modifier = Modifier.padding(start = scaled(20).dp),
                        items = listOf(stringResource(R.string.YES),
                            stringResource(R.string.NO)),
                        selectedIndex = if(settingsViewModel.automaticPass.value) 0 else 1,
                        didSelect = { settingsViewModel.setAutomaticPass(it == 0) }
                    )
                }


                // PLAY SOUND
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = (30 * scale).dp, end = (16 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(modifier = Modifier.width(scaled(160).dp)
                        .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        Text(text = stringResource(R.string.PLAYSOUND),
                            modifier = Modifier.padding(start = scaled(16).dp).align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaled(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)))
                    }
                    Spacer(modifier = Modifier.height(scaled(16).dp))
                    // playSound uses the same YES-is-true mapping as automatic pass: true selects
                    // index 0, and a tap on index 0 stores true.
                    segmentedView(
                        modifier = Modifier.padding(start = scaled(20).dp),
                        items = listOf(stringResource(R.string.YES),
                            stringResource(R.string.NO)),
                        selectedIndex = if(settingsViewModel.playSound.value) 0 else 1,
                        didSelect = { settingsViewModel.setPlaySound(it == 0) }
                    )
                }


                // PLAY MUSIC
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = (30 * scale).dp, end = (16 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(modifier = Modifier.width(scaled(160).dp)
                        .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        Text(text = stringResource(R.string.PLAYMUSIC),
                            modifier = Modifier.padding(start = scaled(16).dp).align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaled(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)))
                    }
                    Spacer(modifier = Modifier.height(scaled(16).dp))
                    // playMusic follows the same YES-is-true mapping: true selects index 0 and
                    // false selects index 1.
                    segmentedView(
                        modifier = Modifier.padding(start = scaled(20).dp),
                        items = listOf(stringResource(R.string.YES),
                            stringResource(R.string.NO)),
                        selectedIndex = if(settingsViewModel.playMusic.value) 0 else 1,
                        didSelect = { settingsViewModel.setPlayMusic(it == 0) }
                    )
                }


                // HIDE_EMOJI
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = (30 * scale).dp, end = (16 * scale).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(modifier = Modifier.width(scaled(160).dp)
                        .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        Text(text = stringResource(R.string.HIDE_EMOJI),
                            modifier = Modifier.padding(start = scaled(16).dp).align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaled(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast)))
                    }
                    Spacer(modifier = Modifier.height(scaled(16).dp))
                    // Here the mapping runs the other way. hideEmoji true selects index 1 (NO),
                    // false selects index 0 (YES), and tapping index 1 stores true. So YES on this
                    // control corresponds to hideEmoji being false, and NO corresponds to true.
                    segmentedView(
                        modifier = Modifier.padding(start = scaled(20).dp),
                        items = listOf(stringResource(R.string.YES),
                            stringResource(R.string.NO)),
                        selectedIndex = if(settingsViewModel.hideEmoji.value) 1 else 0,
                        didSelect = { settingsViewModel.setHideEmoji(it == 1) }
                    )
                }
            }
        }
    }
}
