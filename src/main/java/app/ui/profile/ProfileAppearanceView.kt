/*
 * Builds the Compose screen where the player chooses profile appearance: a title banner at the
 * top, then a scrolling column with a flag cell, an optional username color grid and an avatar
 * grid. The grid geometry (row count, gap and cell size) is computed once from the measured width
 * and the view model's itemsPerRow, and both grids share it. Sizes and offsets branch on a tablet
 * check of the current configuration. Each grid cell compares its entry with the view model's
 * selected value to set its opacity, and on tap calls selectUsernameColor or selectAvatar. The
 * flag cell only raises showGarbeNia, and the country code comes from AppViewModel's player.
 */
package app.ui.profile

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.velteno.ixdaza.R
import app.ui.units.DimensionUtils.dpToPx as scaledSize
import app.core.SoundPlayer
import app.images.ScreenSizeChecker
import app.images.ImageResources
import app.ui.units.DimensionUtils
import app.images.PlayerColors
import app.ui.AppViewModel
import java.util.Locale
import kotlin.math.ceil

/**
 * Reads both view models during composition, so changes that trigger recomposition redraw the
 * grids and their highlighted cells.
 */
@Composable
fun ProfileAppearanceView(appViewModel: AppViewModel, viewModel: ProfileViewModel) {
    // remember has no keys here or on the next values, so each is computed on first composition
    // and kept while this composable stays in the composition.
    val ratioW = remember { DimensionUtils.scaleFactor }
    val context = LocalContext.current
    // The title bitmap is decoded only to read its pixel width, which sets the width of the title
    // banner box below.
    val popupDecorator = remember { BitmapFactory.decodeResource(context.resources, ImageResources.popupTitleProfile) }
    val configuration = LocalConfiguration.current
    // isTablet sets padding, banner width, banner offset and top padding throughout; phone values
    // are the smaller ones except the banner's extra width.
    val isTablet = remember { ScreenSizeChecker.isTablet(configuration) }
    val horizontalPadding = remember { if (isTablet) 16 else 8 }

    // BoxWithConstraints exposes maxWidth, so cell sizes follow the real width given by the parent
    // instead of the screen width.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Takes horizontalPadding * 2 off the measured width before cells are sized, e.g. 16 on a phone
        // and 32 on a tablet.
        val realWidth = this.maxWidth.value - horizontalPadding * 2
        // Rounds up so a partial last row still gets drawn, e.g. 10 avatars at 4 per row gives
        // ceil(2.5) = 3 rows.
        val rows = ceil(viewModel.avatars().size.toDouble() / viewModel.itemsPerRow().toDouble())
        // The same gap is used between cells, as the row's start and end padding, and in the cell
        // size formula.
        val space = scaledSize(16)
        // Splits what is left after itemsPerRow gaps evenly, e.g. a realWidth of 344 with 4 per
        // row and a gap of 16 gives (344 - 64) / 4 = 70 per cell.
        val cellSize = (realWidth - viewModel.itemsPerRow() * space) / viewModel.itemsPerRow()

        // The banner is the bitmap's width in dp plus 30 on a tablet or 40 on a phone, and the
        // negative offset lifts it 18 or 13 dp above the top edge of this box.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .width((DimensionUtils.pxToDp(popupDecorator.width) + (if (isTablet) 30 else 40)).dp)
                .offset(y = (if (isTablet) -18 else -13).dp)
        ) {
            // The bar stretches to the banner box width with FillBounds, so its size comes from
            // the box and not from the drawable.
            Image(
                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_title_bar)),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                contentScale = ContentScale.FillBounds
            )
            // The profile title image keeps its own size and sits centered on the bar, moved down
            // 3 dp.
            Image(
                painter = painterResource(id = ImageResources.popupTitleProfile),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 3.dp),
                contentScale = ContentScale.FillBounds
            )
        }
        // Top padding of 70 on a tablet or 40 on a phone keeps the content below the banner; the
        // banner does not scroll with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = (if (isTablet) 70 else 40).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only this inner column scrolls, so the flag, color and avatar sections move together
            // under the fixed banner.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Extra top padding scales with ratioW, so it grows with the factor read from
                // DimensionUtils.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = (20 * ratioW).dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Section header: a 180-unit stretched background with a left-aligned label;
                    // the same layout is repeated for the color and avatar headers.
                    Box(
                        modifier = Modifier
                            .width(scaledSize(180).dp)
                            .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        Text(
                            text = stringResource(R.string.PROFILE_FLAG),
                            modifier = Modifier
                                .padding(start = scaledSize(16).dp)
                                .align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaledSize(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }

                    Spacer(modifier = Modifier.height(scaledSize(8).dp))
                    // countryCode is null when there is no player value or the player has none;
                    // the empty string then goes to flagRes.
                    val countryCode = appViewModel.player.value?.countryCode
                    val image = ImageResources.flagRes(countryCode?.lowercase(Locale.ROOT) ?: "", LocalContext.current)
                    // The flag cell is drawn only when flagRes returns a nonnegative id; otherwise
                    // the header is followed directly by the spacers.
                    if (image >= 0) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = if (isTablet) 32.dp else 16.dp)
                        ) {
                            // Uses the same cellSize as the grid cells so the flag lines up with
                            // them visually.
                            Box(
                                modifier = Modifier
                                    .width(cellSize.dp)
                                    .height(cellSize.dp)
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.inapp_back_small),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.FillBounds
                                )
                                // The circle fills 90 percent of the cell and the flag 70 percent,
                                // so each layer stays inside the one below it.
                                Image(
                                    painter = painterResource(R.drawable.shop_circle),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxSize(0.9f)
                                        .align(Alignment.Center)
                                )
                                Image(
                                    painter = painterResource(image),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .fillMaxSize(0.7f)
                                        .clickable {
                                            // Tapping the flag only sets this flag in the view
                                            // model and selects nothing; unlike the grid cells, no
                                            // sound is played here.
                                            viewModel.showGarbeNia().value = true
                                        }
                                )
                            }
                        }
                    }
                    // Drawn whether or not the flag cell appears, so the gap before the next
                    // section stays the same.
                    Spacer(modifier = Modifier.height(scaledSize(20).dp))

                    // With one color or none there is nothing to choose, so the header, the grid
                    // and its trailing spacer are all left out.
                    if (viewModel.usernameColors().size > 1) {
                        Box(
                            modifier = Modifier
                                .width(scaledSize(180).dp)
                                .offset(x = DimensionUtils.pxToDp(18).dp)
                        ) {
                            Image(
                                painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .align(Alignment.Center),
                                contentScale = ContentScale.FillBounds
                            )
                            Text(
                                text = stringResource(R.string.PROFILE_USERNAME_COLOR),
                                modifier = Modifier
                                    .padding(start = scaledSize(16).dp)
                                    .align(Alignment.CenterStart),
                                color = Color.White,
                                fontSize = scaledSize(17).sp,
                                fontFamily = FontFamily(Font(R.font.genovast))
                            )
                        }
                        // Row count for colors is computed from the colors list, separately from
                        // the avatar rows, e.g. 5 colors at 4 per row gives 2 rows.
                        val nrows = ceil(viewModel.usernameColors().size.toDouble() / viewModel.itemsPerRow().toDouble())
                        Column {
                            Spacer(modifier = Modifier.height(scaledSize(16).dp))
                            for (i in 0 until nrows.toInt()) {
                                // each row shows the entries from begin to end, as far as the list goes
                                val begin = viewModel.itemsPerRow() * i
                                // end is the last index this row may hold, e.g. row 1 at 4 per row
                                // covers indexes 4 to 7.
                                val end = begin + (viewModel.itemsPerRow() - 1)
                                Row(
                                    modifier = Modifier
                                        .padding(start = space.dp, end = space.dp)
                                        .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    if (begin <= end) {
                                        // The loop runs from begin to the end of the list and
                                        // stops early at end, so a short last row draws only the
                                        // entries that exist.
                                        for (j in begin until viewModel.usernameColors().size) {
                                            // Comparison is by equality with the selected value,
                                            // so every equal entry in the list is shown as
                                            // selected.
                                            val isSelected = viewModel.usernameColors()[j] == viewModel.selectedUsernameColor().value
                                            // The selected entry is drawn fully opaque and all
                                            // others at half opacity; this alpha is the only
                                            // selection marker.
                                            Box (
                                                modifier = Modifier
                                                    .size(cellSize.dp, cellSize.dp)
                                                    .alpha(if (isSelected) 1.0f else 0.5f)
                                                    .clickable {
                                                        // The button sound plays before the selection call,
                                                        // and the lambda reads the entry at index j when
                                                        // tapped.
                                                        SoundPlayer.getInstance().playButton()
                                                        viewModel.selectUsernameColor(viewModel.usernameColors()[j])
                                                    }
                                            ) {
                                                Image(
                                                    painter = painterResource(R.drawable.inapp_back_small),
                                                    contentDescription = null,
                                                    modifier = Modifier
                                                        .align(Alignment.Center)
                                                        .fillMaxSize(),
                                                    contentScale = ContentScale.FillBounds
                                                )
                                                Image(
                                                    painter = painterResource(R.drawable.shop_circle),
                                                    contentDescription = null,
                                                    modifier = Modifier
                                                        .fillMaxSize(0.9f)
                                                        .align(Alignment.Center)
                                                )
                                                // Each cell previews the fixed word Player in its
                                                // color, converted by PlayerColors.toColor.
                                                Text(
                                                    text = "Player",
                                                    modifier = Modifier.align(Alignment.Center),
                                                    color = PlayerColors.toColor(viewModel.usernameColors()[j]),
                                                    fontSize = scaledSize(16).sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                            // A gap follows every cell except the one at index
                                            // end, so a short last row also ends with a gap after
                                            // its last cell.
                                            if (j < end) {
                                                Spacer(modifier = Modifier.width(space.dp))
                                            }
                                            // Stops once index end is drawn so the loop never
                                            // spills into the next row's entries.
                                            if (j == end) break
                                        }
                                    }
                                }
                                // Vertical gap after each row, including the last one.
                                Spacer(modifier = Modifier.height(scaledSize(8).dp))
                            }
                        }
                        // Spacing after the color section, drawn only when the section itself is
                        // shown.
                        Spacer(modifier = Modifier.height(scaledSize(20).dp))
                    }

                    // The avatar header has no condition and is drawn even when the avatar list is
                    // empty.
                    Box(
                        modifier = Modifier
                            .width(scaledSize(180).dp)
                            .offset(x = DimensionUtils.pxToDp(18).dp)
                    ) {
                        Image(
                            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.title_back)),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .align(Alignment.Center),
                            contentScale = ContentScale.FillBounds
                        )
                        Text(
                            text = stringResource(R.string.PROFILE_AVATAR),
                            modifier = Modifier
                                .padding(start = scaledSize(16).dp)
                                .align(Alignment.CenterStart),
                            color = Color.White,
                            fontSize = scaledSize(17).sp,
                            fontFamily = FontFamily(Font(R.font.genovast))
                        )
                    }
                    // The gap under the avatar header is 12, smaller than the 16 used under the
                    // color header.
                    Spacer(modifier = Modifier.height(scaledSize(12).dp))
                    // Same row split as the color grid, using the avatar row count computed from
                    // the outer width, e.g. with 10 avatars at 4 per row the last row holds
                    // indexes 8 and 9.
                    for (i in 0 until rows.toInt()) {
                        val begin = viewModel.itemsPerRow() * i
                        val end = begin + (viewModel.itemsPerRow() - 1)
                        Row(
                            modifier = Modifier
                                .padding(start = space.dp, end = space.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (begin <= end) {
                                // Walks from begin to the end of the list and leaves at end, as in
                                // the color grid.
                                for (j in begin until viewModel.avatars().size) {
                                    val isSelected = viewModel.avatars()[j] == viewModel.selectedAvatar().value
                                    // Avatar cells use the same size, alpha rule and tap handling
                                    // as the color cells, but call selectAvatar.
                                    Box (
                                        modifier = Modifier
                                            .size(cellSize.dp, cellSize.dp)
                                            .alpha(if (isSelected) 1.0f else 0.5f)
                                            .clickable {
                                                SoundPlayer.getInstance().playButton()
                                                viewModel.selectAvatar(viewModel.avatars()[j])
                                            }
                                    ) {
                                        Image(
                                            painter = painterResource(R.drawable.inapp_back_small),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .align(Alignment.Center)
                                                .fillMaxSize(),
                                            contentScale = ContentScale.FillBounds
                                        )
                                        // Avatar cells use profil_circle_1 as their ring where the
                                        // other cells use shop_circle.
                                        Image(
                                            painter = painterResource(R.drawable.profil_circle_1),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .fillMaxSize(0.9f)
                                                .align(Alignment.Center)
                                        )
                                        // The avatar image id comes from ImageResources.avatarRes
                                        // for the entry at j; this image has no click of its own
                                        // and tapping anywhere in the cell selects it.
                                        Image(
                                            painter = painterResource(ImageResources.avatarRes(viewModel.avatars()[j], LocalContext.current)),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .align(Alignment.Center)
                                                .fillMaxSize(0.7f)
                                        )
                                    }
                                    // Gap after every avatar except the one at index end.
                                    if (j < end) {
                                        Spacer(modifier = Modifier.width(space.dp))
                                    }
                                    // Ends the row at its last allowed index.
                                    if (j == end) break
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(scaledSize(8).dp))
                    }
                    // Bottom spacing so the last avatar row does not sit at the edge of the scroll
                    // area.
                    Spacer(modifier = Modifier.height(scaledSize(20).dp))
                }
            }
        }
    }
}
