package app.bid

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.calculateCurrentOffsetForPage
import com.google.accompanist.pager.rememberPagerState
import com.velteno.ixdaza.R
import app.images.ScreenSizeChecker
import app.ui.units.DimensionUtils
import app.core.ScreenTracker
import app.ixdaza.multiplayer.IxdazaRules as GameRule
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.Trump
import ixdaza.game.Card.Suit
import gameboard.GameViewModelImpl
import kotlinx.coroutines.launch
import game.Game
import kotlin.math.abs

/**
 * La composable qui affiche le menu d'enchères de Ixdaza.
 */
@ExperimentalPagerApi
@Composable
fun TakeView(gameViewModel : GameViewModelImpl, bidLevel : Int, ixdazaLevel : Int, isMyTurn : Boolean, takeViewModel: BidViewModel = viewModel())
{
    // The context resolves the popup and button drawables below, and it is passed to
    // gameViewModel.getTrumpIconRes so that each suit circle can look up its icon resource.
    val context = LocalContext.current
    // The configuration is read only by the remember block just below. That remember has no keys,
    // so the tablet check runs once per composition lifetime and is not recomputed if the
    // configuration object changes while TakeView stays composed.
    val configuration = LocalConfiguration.current
    // This scope belongs to TakeView's composition, so any scroll animation it launches is
    // cancelled when the view leaves composition. Its only use here is animating the pager when a
    // bid label is tapped.
    val coroutineScope = rememberCoroutineScope()
    // The pager state is relative: page 0 shows bids[minBidIndex], not bids[0], so every read adds
    // minBidIndex back. For example, with minBidIndex 3 and currentPage 2, the trump buttons send
    // bidsValue[5] and the label shown is bids[5].
    val pagerState = rememberPagerState()
    // The flag chooses the popup size: 600 by 400 dp on a tablet and 380 by 190 dp otherwise. The
    // pager and buttons inside are sized from DimensionUtils values, not from this flag.
    val isLargeDevice = remember {
        ScreenSizeChecker.isTablet(configuration)
    }
    // Read once per composition. Here it only picks the wording of the ixdaza button label; the
    // sans-atout and tout-atout buttons check the rules again themselves.
    val sansAtout = (Game.get().rules as GameRule).isSansAtoutAllowed()
    // -----------------------------------------------------------
    // TRACKING
    // -----------------------------------------------------------
    DisposableEffect(bidLevel, ixdazaLevel)
    {
        // Runs when the view enters composition and again whenever bidLevel or ixdazaLevel
        // changes, so the lowest bid offered follows the current one.
        ScreenTracker.trackScreen("take_view", "TakeView")

        // The pager count, the labels and the values sent are all read from takeViewModel's bids,
        // bidsValue and minBidIndex. This call is the only place where TakeView passes the current
        // bid and ixdaza levels to that view model.
        takeViewModel.updateLevel(bidLevel, ixdazaLevel)

        // When bidLevel or ixdazaLevel changes, Compose runs this onDispose before it runs the
        // effect again. So reset() is called before each new updateLevel call, not only when the
        // popup leaves the screen.
        onDispose {
            // Whatever reset() clears happens just before the next updateLevel call on a key
            // change, so updateLevel always starts from the reset state.
            takeViewModel.reset()
        }
    }

    // The box fills the screen and centres the popup. Its constraint scope also provides maxWidth
    // and maxHeight, but the local vals declared below shadow those names, so later uses of
    // maxWidth refer to the Float computed here.
    BoxWithConstraints(modifier = Modifier.fillMaxSize())
    {
        // Both values come from DimensionUtils.dpToPx and are later turned into .dp for the pager
        // size and padding. The width formula leaves room for six icon slots and seven gaps.
        val suitIconSize = DimensionUtils.dpToPx(40)
        val interval = DimensionUtils.dpToPx(16)
        // Worked example, assuming dpToPx returned 40 and 16: maxWidth = 6 × 40 + 7 × 16 = 352.
        // The pager is then 352 − 64 = 288 wide, and each side gets 352 / 4 = 88 of content
        // padding, which leaves 112 for the centred page.
        val maxWidth: Float = 6 * suitIconSize + 7 * interval
        val maxHeight: Float = DimensionUtils.dpToPx(190)
        // The background painter is drawn with ContentScale.Fit after the rounded 10 dp clip. The
        // image keeps its aspect ratio inside the fixed popup box and may not cover it fully.
        val backgroundImage = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.popup_back))
        // Only the ixdaza button below uses this flag: ixdazaLevel must be non-zero and it must
        // be this player's turn. Inside the trump row it is shadowed by another isEnabled.
        val isEnabled =  (ixdazaLevel != 0 && isMyTurn)
        // ---------------------------------------------------------------------------------------
        // MENU DE LA POPUP
        // ---------------------------------------------------------------------------------------
        Box(
            modifier = Modifier
                .width(if (isLargeDevice) 600.dp else 380.dp)
                .height(if (isLargeDevice) 400.dp else 190.dp)
                .align(Alignment.Center)
                .clip(RoundedCornerShape(10.dp))
                .paint(
                    backgroundImage,
                    contentScale = ContentScale.Fit
                )
        )
        {
                // Affichage des différents menus d'enchères
                if (takeViewModel.dialogVisible.value) {
                    // This column exists only while dialogVisible is true. The pager and the trump
                    // row are skipped while capotDialogVisible is true, but the pass and ixdaza
                    // row below sits outside that check and is shown in both cases.
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        // Pager et choix de l'atout masqués tant que la popup de capot est affichée
                        if (!takeViewModel.capotDialogVisible.value) {
                            // --------------------------------------------------------------------
                            // PAGER
                            // --------------------------------------------------------------------
                            HorizontalPager(
                                count = takeViewModel.bids.size - takeViewModel.minBidIndex,
                                modifier = Modifier.size(
                                    (  maxWidth - 4 * interval).dp,
                                    DimensionUtils.dpToPx(50).dp
                                ),
                                state = pagerState,
                                itemSpacing = 0.dp,
                                reverseLayout = false,
                                contentPadding = PaddingValues(
                                    horizontal = (  maxWidth / 4).dp,
                                    vertical = 0.dp
                                )
                            )
                            { page ->

                                val pageOffset =
                                    abs(calculateCurrentOffsetForPage(page))
                                // pageOffset is how far, in pages, this page sits from the current
                                // scroll position, clamped to 0..1. The card's white alpha falls
                                // from 0.5 at the centre to 0 at one page or more. For example, an
                                // offset of 0.5 gives lerp(0, 0.5, 0.5) = 0.25.
                                val color = Color.White.copy(
                                    alpha = lerp(
                                        0.0f,
                                        0.5f,
                                        1f - pageOffset.coerceIn(0f, 1f)
                                    )
                                )

                                // The card is clipped by its modifier with 10 dp corners, while
                                // its own shape uses 5 percent corners. The background colour is
                                // the offset-dependent white computed above, so only the centred
                                // bid gets a visible highlight.
                                Card(
                                    modifier = Modifier.clip(RoundedCornerShape(10.dp)),
                                    shape = RoundedCornerShape(5),
                                    backgroundColor = color
                                )
                                {
                                    // The label shows bids at the absolute index page +
                                    // minBidIndex. Tapping it only animates the pager to that
                                    // page, and only when it is this player's turn; no bid is sent
                                    // from here. Bids at absolute index 9 or 10 use size 22
                                    // instead of 30, and maxLines 1 keeps every label on one row.
                                    Text(
                                        text = takeViewModel.bids[page + takeViewModel.minBidIndex],
                                        modifier = Modifier
                                            .clickable(isMyTurn)
                                            { coroutineScope.launch { pagerState.animateScrollToPage(page) } }
                                            .padding(
                                                start = DimensionUtils.dpToPx(8).dp,
                                                top = DimensionUtils.dpToPx(2).dp,
                                                end = DimensionUtils.dpToPx(8).dp,
                                                bottom = DimensionUtils.dpToPx(2).dp
                                            )
                                            .graphicsLayer {
                                                // The scale goes from 0.5 to 1 as the page nears the
                                                // centre. An offset of 0 gives full size, an offset
                                                // of 0.5 gives 0.75, and one page or more gives half
                                                // size. Because graphicsLayer comes after clickable
                                                // and padding, the scale changes only the drawn
                                                // text; the tap area keeps the padded, unscaled
                                                // bounds.
                                                lerp(
                                                    start = 0.5f,
                                                    stop = 1f,
                                                    fraction = 1f - pageOffset.coerceIn(0f, 1f)
                                                ).also { scale ->
                                                    scaleX = scale
                                                    scaleY = scale
                                                }

                                                // The text alpha goes from 0.3 to 1 with the same
                                                // clamped fraction, so neighbouring bids stay
                                                // faintly visible. The card behind them fades fully
                                                // out.
                                                alpha = lerp(
                                                    start = 0.3f,
                                                    stop = 1f,
                                                    fraction = 1f - pageOffset.coerceIn(0f, 1f)
                                                )
                                            },
                                        color = Color.White,
                                        fontSize = DimensionUtils.dpToPx(if(page + takeViewModel.minBidIndex == 9 || page + takeViewModel.minBidIndex == 10) 22 else 30).sp,
                                        fontFamily = FontFamily(Font(R.font.genovast)),
                                        maxLines = 1
                                    )
                                }
                            }
                            // --------------------------------------------------------------------
                            // BOUTONS DE TYPE D'ENCHÈRE
                            // --------------------------------------------------------------------
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // This local isEnabled shadows the outer one inside this row.
                                // Trump buttons stay disabled while the pager is moving, so a tap
                                // cannot send the value of a page the pager is passing through. It
                                // does not depend on ixdazaLevel.
                                val isEnabled =
                                    (!pagerState.isScrollInProgress && isMyTurn)
                                // On click, the diamond choice is sent as Trump.Diamond.ordinal,
                                // with the value at the current page plus minBidIndex, read when
                                // the tap happens. The first argument is the enum position, so
                                // reordering Trump's entries changes the number sent. The casts of
                                // deal and players[0] throw if the runtime types differ.
                                Box(modifier = Modifier
                                    .size(DimensionUtils.dpToPx(40).dp, DimensionUtils.dpToPx(40).dp)
                                    .clip(CircleShape)
                                    .clickable(isEnabled) {
                                        ((Game.get().deal as GameDeal).players[0] as GamePlayer).sendTake(Trump.Diamond.ordinal, takeViewModel.bidsValue[pagerState.currentPage + takeViewModel.minBidIndex])
                                    }
                                    .background(Color.White)
                                ) {
                                    // The icon resource comes from gameViewModel.getTrumpIconRes
                                    // for Suit.Diamond. A 25-unit icon is centred in a 40-unit
                                    // white circle. With a null contentDescription, accessibility
                                    // services get no label for this button.
                                    Image(
                                        painter = painterResource(gameViewModel.getTrumpIconRes(Suit.Diamond, context)),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(DimensionUtils.dpToPx(25).dp, DimensionUtils.dpToPx(25).dp)
                                            .align(Alignment.Center)
                                    )
                                }
                                // This button sends Trump.Spade while its icon is looked up with
                                // Suit.Spade from the Card.Suit type. These are two separate
                                // enums, and each button has to pair them by hand.
                                Box(modifier = Modifier
                                    .size(DimensionUtils.dpToPx(40).dp, DimensionUtils.dpToPx(40).dp)
                                    .clip(CircleShape)
                                    .clickable(isEnabled) {
                                        ((Game.get().deal as GameDeal).players[0] as GamePlayer).sendTake(Trump.Spade.ordinal, takeViewModel.bidsValue[pagerState.currentPage + takeViewModel.minBidIndex])
                                    }
                                    .background(Color.White))
                                {
                                    // The spade icon is drawn the same way as the diamond icon: a
                                    // resource from getTrumpIconRes, centred and unlabelled.
                                    Image(
                                        painter = painterResource(gameViewModel.getTrumpIconRes(Suit.Spade, context)),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(DimensionUtils.dpToPx(25).dp, DimensionUtils.dpToPx(25).dp)
                                            .align(Alignment.Center)
                                    )
                                }
                                // This button sends Trump.Heart.ordinal with the bid value read at
                                // click time. It is gated by the same scroll-and-turn flag as the
                                // other trump buttons.
                                Box(modifier = Modifier
                                    .size(DimensionUtils.dpToPx(40).dp, DimensionUtils.dpToPx(40).dp)
                                    .clip(CircleShape)
                                    .clickable(isEnabled) {
                                        ((Game.get().deal as GameDeal).players[0] as GamePlayer).sendTake(Trump.Heart.ordinal, takeViewModel.bidsValue[pagerState.currentPage + takeViewModel.minBidIndex])
                                    }
                                    .background(Color.White))
                                {
                                    // The heart icon is resolved from Suit.Heart through the view
                                    // model, using the same 25-unit size.
                                    Image(
                                        painter = painterResource(gameViewModel.getTrumpIconRes(Suit.Heart, context)),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(DimensionUtils.dpToPx(25).dp, DimensionUtils.dpToPx(25).dp)
                                            .align(Alignment.Center)
                                    )
                                }
                                // This button sends Trump.Club.ordinal with the bid value read at
                                // click time. It is the last trump button that is always shown.
                                Box(modifier = Modifier
                                    .size(DimensionUtils.dpToPx(40).dp, DimensionUtils.dpToPx(40).dp)
                                    .clip(CircleShape)
                                    .clickable(isEnabled) {
                                        ((Game.get().deal as GameDeal).players[0] as GamePlayer).sendTake(Trump.Club.ordinal, takeViewModel.bidsValue[pagerState.currentPage + takeViewModel.minBidIndex])
                                    }
                                    .background(Color.White))
                                {
                                    // The club icon comes from getTrumpIconRes for Suit.Club and
                                    // ends the four suit circles.
                                    Image(
                                        painter = painterResource(gameViewModel.getTrumpIconRes(Suit.Club, context)),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(DimensionUtils.dpToPx(25).dp, DimensionUtils.dpToPx(25).dp)
                                            .align(Alignment.Center)
                                    )
                                }
                                // The rules are queried again here during composition, not through
                                // the sansAtout val. The sans-atout and tout-atout buttons appear
                                // together or not at all, so the row holds six circles or four.
                                if ((Game.get().rules as GameRule).isSansAtoutAllowed()) {
                                    // This button sends Trump.SansAtout.ordinal with the current
                                    // bid value. It uses a text label instead of an image.
                                    Box(
                                        modifier = Modifier
                                            .size(DimensionUtils.dpToPx(40).dp, DimensionUtils.dpToPx(40).dp)
                                            .clip(CircleShape)
                                            .clickable(isEnabled) {
                                                ((Game.get().deal as GameDeal).players[0] as GamePlayer).sendTake(Trump.SansAtout.ordinal, takeViewModel.bidsValue[pagerState.currentPage + takeViewModel.minBidIndex])
                                            }
                                            .background(Color.White)
                                    ) {
                                        // The label is R.string.SA in black on the white circle,
                                        // sized with DimensionUtils.dpToPx(18) as sp.
                                        Text(
                                            text = stringResource(R.string.SA),
                                            modifier = Modifier.align(Alignment.Center),
                                            color = Color.Black,
                                            fontSize = DimensionUtils.dpToPx(18).sp,
                                            fontFamily = FontFamily(Font(R.font.genovast))
                                        )
                                    }
                                    // This button sends Trump.ToutAtout.ordinal with the current
                                    // bid value and follows the same enabled rule as the suit
                                    // buttons.
                                    Box(
                                        modifier = Modifier
                                            .size(DimensionUtils.dpToPx(40).dp, DimensionUtils.dpToPx(40).dp)
                                            .clip(CircleShape)
                                            .clickable(isEnabled) {
                                                ((Game.get().deal as GameDeal).players[0] as GamePlayer).sendTake(Trump.ToutAtout.ordinal, takeViewModel.bidsValue[pagerState.currentPage + takeViewModel.minBidIndex])
                                            }
                                            .background(Color.White)
                                    ) {
                                        // The label is R.string.TA, styled like the SA label so
                                        // that both circles match.
                                        Text(
                                            text = stringResource(R.string.TA),
                                            modifier = Modifier.align(Alignment.Center),
                                            color = Color.Black,
                                            fontSize = DimensionUtils.dpToPx(18).sp,
                                            fontFamily = FontFamily(Font(R.font.genovast))
                                        )
                                    }
                                }
                            }
                        }
                        // --------------------------------------------------------------------
                        // BOUTONS DE SURENCHÈRE
                        // --------------------------------------------------------------------
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // Pass is sent as -1 with a value of 0. It depends only on isMyTurn,
                            // so it stays available during scrolling and at any ixdaza level.
                            Box(
                                modifier = Modifier
                                    .paint(
                                        painter = rememberDrawablePainter(drawable = ContextCompat.getDrawable(context, R.drawable.button_knock)),
                                        contentScale = ContentScale.Fit
                                    )
                                    .clickable(isMyTurn)
                                    {
                                        ((Game.get().deal as GameDeal).players[0] as GamePlayer).sendTake(-1, 0)
                                    }
                            ) {
                                // The 50 by 10 dp padding around the text sets the Box size. The
                                // button_knock drawable is then fitted into those bounds, and the
                                // whole Box is the tap area.
                                Text(
                                    text = stringResource(R.string.PASS_BUTTON),
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .padding(
                                            horizontal = 50.dp,
                                            vertical = 10.dp
                                        ),
                                    color = Color.White,
                                    fontSize = DimensionUtils.dpToPx(18).sp,
                                    fontFamily = FontFamily(Font(R.font.genovast))
                                )
                            }
                            // Uses the outer isEnabled because this Row lies outside the trump
                            // row's scope. So it ignores pager scrolling and is off whenever
                            // ixdazaLevel is 0.
                            Box(
                                modifier = Modifier
                                    .paint(
                                        painter = rememberDrawablePainter(drawable = ContextCompat.getDrawable(context, R.drawable.button_gin)),
                                        contentScale = ContentScale.Fit
                                    )
                                    .clickable(isEnabled)
                                    {
                                        // Ixdaza -> niveau 1 (-2), Surcoinche -> niveau 2 (-3)
                                        ((Game.get().deal as GameDeal).players[0] as GamePlayer).sendTake(if(ixdazaLevel == 2) -3 else -2, 0)
                                    }
                            ) {
                                // The ixdaza button is sized by its text padding like the pass
                                // button, so its width follows the length of whichever string is
                                // chosen.
                                Text(
                                    text = stringResource(
                                        if (ixdazaLevel == 2) {
                                            // At level 2 the label shows the surcoinche wording.
                                            // Whether it reads ixdaza or contre depends only on
                                            // the sans-atout rule.
                                            if (sansAtout) R.string.SURCOINCHE_BUTTON else R.string.SURCONTRE_BUTTON
                                        } else {
                                            // Any level other than 2 uses the first-level label,
                                            // although the click is only enabled when ixdazaLevel
                                            // is non-zero.
                                            if (sansAtout) R.string.IXDAZA_BUTTON else R.string.CONTRE_BUTTON
                                        }
                                    ),
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .padding(
                                            horizontal = 50.dp,
                                            vertical = 10.dp
                                        ),
                                    color = Color.White,
                                    fontSize = DimensionUtils.dpToPx(18).sp,
                                    fontFamily = FontFamily(Font(R.font.genovast))
                                )
                            }
                        }
                    }
                }
        }
    }
}
