/*
 * Drives the card table for a trick-taking deal, with a single session object giving both the deal
 * and its animation settings. compute runs the turn sequence: reveal the hand, mark cards
 * revealed, lay out the trick and hand, then call finishTurn. moveCards updates each card's phase,
 * index and depth, then launches parallel rotation, scale and offset animations on animationScope.
 * The hand is laid out again whenever cards leave it or arrive in it, and it is kept ordered by
 * Hand.isBetter against the trump suit.
 */
package gameboard

import androidx.lifecycle.viewModelScope
import app.ixdaza.multiplayer.CardOrderedGame
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.Hand
import app.ixdaza.multiplayer.Trump
import app.prefs.scaledDelay
import app.ui.units.DimensionUtils
import board.BoardViewModel
import game.Game as AppSession
import card.BoardState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections

class GameBoardViewModel : BoardViewModel() {
    init {
        // Attaching in init registers the board with the session as soon as the view model exists,
        // before any compute or tap callback can run.
        AppSession.instance().attachBoard(this)
    }

    /**
     * When the deal skips animations, the initial reveal, trick layout, hand layout and all delays
     * are bypassed, and the turn ends once the non-Waiting cards are flagged revealed. Otherwise
     * the waits are 1000, 500, 1500 and 300, in that order, so each animation group can start
     * before the next step.
     */
    override fun compute() {
        viewModelScope.launch {
            //  Reveal hand before play
            if (!AppSession.instance().deal().skipsAnimations()) {
                delay(1000)
                revealHand()
                delay(500)
            }
            //  Reveal every card that is not waiting
            boardCards().forEach { c ->
                if (c.phase != BoardState.TurnPhase.Waiting) {
                    c.revealed = true
                }
            }
            if (AppSession.instance().deal().skipsAnimations()) {
                finishTurn()
            } else {
                arrangeTrick()
                delay(1500)
                //  Re-layout hand without animation
                layoutHand(animate = false)
                delay(300)
                finishTurn()
            }
        }
    }

    /**
     * Lays out only Hand-phase cards, in their current list order, across a fixed row of 8 slots.
     * The time value does two jobs: it is the per-card stagger step and the animation time, and 0
     * makes every card snap into place.
     */
    override fun arrangeTrick(
        animate: Boolean,
        time: Int
    ) {
        if (AppSession.instance().deal().skipsAnimations()) return

        val list = ArrayList<BoardState>()
        boardCards().forEach { c ->
            if (c.phase == BoardState.TurnPhase.Hand) {
                list.add(c)
            }
        }

        // Worked example with cardSpacing 100: totalWidth is 800, startX is -350, and slot i sits
        // at -350 + 100·i, so eight cards span -350..350, centred on 0.
        val totalWidth = 8 * BoardViewModel.cardSpacing()
        val startX = -(totalWidth / 2f) + BoardViewModel.cardSpacing() / 2f
        val center = (boardHeight() / 2f) - (BoardViewModel.cardSize.height / 2f)
        // The vertical target is the board's vertical centre pushed down by the card height minus
        // cardOffset, so the row sits below the middle.
        val set = (center + (BoardViewModel.cardSize.height -
                BoardViewModel.cardOffset()))

        list.forEachIndexed { i, c ->
            val target = (startX + i * BoardViewModel.cardSpacing())
            // Card i starts i·time later, so with time 100 the third card (i = 2) waits 200 before
            // moving.
            val delay = i * time
            c.index = i

            if (time == 0) {
                animationScope().launch { moveRotateCard(c, 0f) }
                animationScope().launch { scaleCardStart(c) }
                animationScope().launch { slideCardOffset(c, target, set) }
            } else {
                animationScope().launch { rotateCardStart(c, time, animate, delay) }
                animationScope().launch { scaleCardDelayed(c, time, animate, delay) }
                animationScope().launch { slideCardDelayed(c, target, set, time, animate, delay) }
            }
        }
    }

    /**
     * Sorts the Hand-phase cards and writes each card's new index before its animations start.
     * delayTime 0 launches the Reorganize snaps; any other value runs the timed reorganize
     * animations.
     */
    fun layoutHand(
        delayTime: Int = 300,
        animate: Boolean
    ) {
        //  Filter cards in Hand, excluding Center
        val list = ArrayList<BoardState>()
        boardCards().forEach { c ->
            if (c.phase == BoardState.TurnPhase.Hand) {
                list.add(c)
            }
        }

        //  Sort the hand
        val s = sortCards(list)
        //  Calculate layout
        val totalWidth =
            (if (animate) s.size else 8) * BoardViewModel.cardSpacing()
        val startX =
            -(totalWidth / 2f) + BoardViewModel.cardSpacing() / 2f
        val center =
            (boardHeight() / 2f) - (BoardViewModel.cardSize.height / 2f)
        val set =
            (center + (BoardViewModel.cardSize.height - BoardViewModel.cardOffset()))

        s.forEachIndexed { i, c ->
            val target = (startX + i * BoardViewModel.cardSpacing())
            c.index = i

            if (delayTime == 0) {
                animationScope().launch { RotateReorganize(c).execute() }
                animationScope().launch { ScaleReorganize(c).execute() }
                animationScope().launch { SlideReorganize(c, target, set).execute() }
            } else {
                animationScope().launch { c.ReorganizeHandRotationAnimation(delayTime) }
                animationScope().launch { c.ReorganizeHandScaleAnimation(delayTime) }
                animationScope().launch { c.ReorganizeHandOffsetAnimation(target, set, delayTime) }
            }
        }
    }

    /**
     * Orders a copy of the list with adjacent swaps, and the caller's list is left untouched. A
     * missing trump suit is treated as Heart.
     */
    private fun sortCards(cards: List<BoardState>): ArrayList<BoardState> {
        val game = AppSession.instance().deal() as GameDeal
        val trump = game.trumpSuit
        val s = ArrayList<BoardState>()
        s.addAll(cards)

        var i = 0
        while (i < s.size) {
            // At i = 0, u is also 0, so the first card is compared with itself.
            val u = (i - 1).coerceAtLeast(0)
            val a = s[u].card() as CardOrderedGame
            val b = s[i].card() as CardOrderedGame

            //  Restart the pass after every swap
            if (Hand.isBetter(a, b, trump ?: Trump.Heart)) {
                Collections.swap(s, u, i)
                // Resetting to 0 restarts the scan from the front, because i++ below moves on to
                // index 1. Example: for [X, Y] with isBetter(X, Y) true, the cards swap to [Y, X],
                // the scan restarts, and it ends once no adjacent pair satisfies isBetter(earlier,
                // later). The restart makes the cost roughly cubic in hand size.
                i = 0
            }
            i++
        }
        return s
    }

    /**
     * Only Player1, Player2 and Player3 get announced cards positioned. Every other phase still
     * gets the revealHand call 2000 after the call.
     */
    fun throwAnnounce(
        i: Int,
        cards: ArrayList<BoardState>
    ) {
        if (AppSession.instance().deal().skipsAnimations()) return

        //  Player index maps onto the phases after the first two
        val phase = BoardState.TurnPhase.values()[i + 2]

        // Announced cards sit at 80% of the normal spacing. For example, with cardSpacing 100 and
        // three cards, spacing is 80 and totalWidth 240, so Player1 slots fall at -120, -40 and
        // 40.
        val spacing = BoardViewModel.cardSpacing() * 0.8f
        val totalWidth = cards.size * spacing
        var index = 0
        var startPos = 0f
        var announcePos = 0f
        when (phase) {
            BoardState.TurnPhase.Player1 -> {
                announcePos = boardWidth() * 0.5f
                // startPos is derived from the half-width before announcePos is overwritten, which
                // gives -boardWidth/4 as the slide origin.
                startPos = -(announcePos / 2f)
                announcePos = -(totalWidth / 2f)
                cards.forEach { c ->
                    val target = announcePos + index * spacing

                    // Announced cards take indices from 1000 upward, so they stay apart from the
                    // hand's 0-based indices.
                    c.index = index + 1000
                    index++

                    animationScope().launch { c.ThrowAnnounceRotateAnimation() }
                    animationScope().launch { c.ThrowAnnounceScaleAnimation(0.8f) }

                    //  Position: Slide from startPos to the slot
                    animationScope().launch { AnnounceOffsetTween(c, startPos, target, 250)() }
                }
            }

            BoardState.TurnPhase.Player2 -> {
                // Unlike the Player1 and Player3 branches, this start adds half of the full card
                // spacing, though the cards step by only 80% of it.
                announcePos = -(totalWidth / 2f) + BoardViewModel.cardSpacing() / 2f
                // The origin lies a quarter of the board height above centre, at -boardHeight/4.
                startPos = -(boardHeight() * 0.5f / 2f)

                cards.forEach { c ->
                    val target = announcePos + index * spacing

                    c.index = index + 1000
                    index++

                    animationScope().launch { AnnounceResetFloat(c)() }
                    animationScope().launch { AnnounceScale(c, 0.8f)() }

                    //  Position: Move from startPos to the slot
                    animationScope().launch(block = ThrowAnnounceOffset(c, target, startPos, 250))
                }
            }

            BoardState.TurnPhase.Player3 -> {
                announcePos = boardWidth() * 0.5f
                // The mirror of Player1: the slide starts at +boardWidth/4.
                startPos = announcePos / 2f
                announcePos = -(totalWidth / 2f)

                cards.forEach { c ->
                    val target = announcePos + index * spacing

                    c.index = index + 1000
                    index++

                    animationScope().launch(block = ThrowAnnounceRotateLeft(c))
                    animationScope().launch(block = ThrowAnnounceScale(c, 0.8f))

                    //  Position: Slide from startPos to the slot
                    animationScope().launch(block = ThrowAnnounceSlide(c, startPos, target, 250))
                }
            }

            else -> {
            }
        }

        //  After delay, reveal
        animationScope().launch {
            delay(2000)
            revealHand()
        }
    }

    /**
     * Launches one distribution animation per board card, whatever its phase.
     */
    fun revealHand() {
        boardCards().forEach { c ->
            animationScope().launch(block = ComputeDistributionAnimation(c, viewModel = this@GameBoardViewModel))
        }
    }

    override fun onCardTapped(cardViewModel: BoardState) {
        // Taps are ignored whenever the deal reports no playable cards. Cards outside Hand are
        // never played from a tap.
        if (AppSession.instance().deal().playableCards().isEmpty()) return

        if (cardViewModel.phase == BoardState.TurnPhase.Hand) {
            playCards(arrayListOf(cardViewModel))
        }
    }

    override fun resumeDidEnd() {
        super.resumeDidEnd()

        // Time 0 and delayTime 0 select the snap branches, so the trick row and the hand jump
        // straight to their final positions after a resume.
        animationScope().launch { arrangeTrick(false, 0) }

        animationScope().launch { layoutHand(0, true) }
    }

    override fun onCardsSet(cards: ArrayList<BoardState>) {
        super.onCardsSet(cards)
        // The safe calls make this a no-op when the session has no game screen or no visibility
        // holder.
        AppSession.instance().gameScreen()?.boardVisible()?.value = false
    }

    override fun moveCards(
        cards: List<BoardState>,
        to: BoardState.TurnPhase,
        animate: Boolean
    ) {
        // The source phase is read only from the first card, and the whole batch is treated as
        // coming from that phase.
        if (cards.isEmpty()) return
        val first = cards.first()
        val fromPhase = first.phase
        // The hand must be laid out again whenever a card leaves it or joins it.
        val sortHand = (fromPhase == BoardState.TurnPhase.Hand || to == BoardState.TurnPhase.Hand)
        // One random whole number in -2..2, such as -1 giving -1f, is shared as the center
        // rotation by every card moved in this call.
        val base = (-2..2).random().toFloat()
        val duration = scaledDelay(0.5).toInt()
        for (c in cards) {
            when (to) {
                BoardState.TurnPhase.Player1 -> {
                    // Seat moves restore the card's own original index instead of keeping its hand
                    // or trick position.
                    c.index = c.originalIndex()
                    c.phase = BoardState.TurnPhase.Player1
                    if (animate && !AppSession.instance().deal().skipsAnimations()) {
                        animationScope().launch { Player1RotationTween(c, duration).execute() }
                        animationScope().launch { Player1ScaleTween(c, duration).execute() }
                        animationScope().launch { Player1OffsetTween(c, this@GameBoardViewModel, duration).execute() }
                    } else {
                        animationScope().launch { moveScaleCard(c) }
                        animationScope().launch { Player1RotationSnap(c).execute() }
                        animationScope().launch { Player1OffsetSnap(c, this@GameBoardViewModel).execute() }
                    }
                }

                BoardState.TurnPhase.Player2 -> {
                    c.index = c.originalIndex()
                    c.phase = BoardState.TurnPhase.Player2
                    if (animate && !AppSession.instance().deal().skipsAnimations()) {
                        animationScope().launch { Player2RotationTween(c, duration).execute() }
                        animationScope().launch { Player2ScaleTween(c, duration).execute() }
                        animationScope().launch { Player2OffsetTween(c, this@GameBoardViewModel, duration).execute() }
                    } else {
                        animationScope().launch { Player2ScaleSnap(c).execute() }
                        animationScope().launch { c.Player2RotationSnap() }
                        animationScope().launch { c.Player2OffsetSnap(this@GameBoardViewModel) }
                    }
                }

                BoardState.TurnPhase.Player3 -> {
                    c.index = c.originalIndex()
                    c.phase = BoardState.TurnPhase.Player3
                    if (animate && !AppSession.instance().deal().skipsAnimations()) {
                        animationScope().launch { c.Player3RotationTween(duration) }
                        animationScope().launch { c.Player3ScaleTween(duration) }
                        animationScope().launch { c.Player3OffsetTween(this@GameBoardViewModel, duration) }
                    } else {
                        animationScope().launch { c.Player3ScaleSnap() }
                        animationScope().launch { ResetFloatAnimation(c)() }
                        animationScope().launch { MoveCenterTween(c, this@GameBoardViewModel)() }
                    }
                }

                BoardState.TurnPhase.CurrentPlayer -> {
                    c.index = c.originalIndex()
                    c.phase = BoardState.TurnPhase.CurrentPlayer
                    if (animate && !AppSession.instance().deal().skipsAnimations()) {
                        animationScope().launch { MoveDurationTween(c, duration)() }
                        animationScope().launch(block = CurrentPlayerScaleTween(c, duration))
                        animationScope().launch(block = CurrentPlayerOffsetTween(c, this@GameBoardViewModel, duration))
                    } else {
                        animationScope().launch(block = CurrentPlayerScaleSnap(c))
                        animationScope().launch(block = CurrentPlayerRotationSnap(c))
                        animationScope().launch { moveSlideToCenter(c, this@GameBoardViewModel) }
                    }
                }

                BoardState.TurnPhase.Center -> {
                    var ox = 0f
                    var oy = 0f
                    // A 40 dp nudge shifts the centre card toward its origin. A Hand or
                    // CurrentPlayer card shifts down by 40 dp, Player2 up, Player1 left and
                    // Player3 right.
                    val step = DimensionUtils.dpToPx(40)

                    //  Offset the card towards the side it came from
                    when (fromPhase) {
                        BoardState.TurnPhase.Hand, BoardState.TurnPhase.CurrentPlayer -> {
                            oy = step
                        }
                        BoardState.TurnPhase.Player2 -> {
                            oy = -step
                        }
                        BoardState.TurnPhase.Player1 -> {
                            ox = -step
                        }
                        BoardState.TurnPhase.Player3 -> {
                            ox = step
                        }
                        else -> {
                        }
                    }

                    //  Adjust z-index dynamically
                    c.index = zIndex()

                    //  Set phase to Center
                    c.phase = BoardState.TurnPhase.Center
                    // Centre cards are always shown face up, whatever their earlier state.
                    c.faceUp = true
                    // Every card in one call shares the same centre depth, because the depth is
                    // raised only once, after the loop.
                    c.depth = centerDepth()

                    if (animate && !AppSession.instance().deal().skipsAnimations()) {
                        animationScope().launch { c.CenterRotationTween(base, duration) }
                        animationScope().launch { moveScaleStart(c, duration) }
                        animationScope().launch { moveSlideAside(c, ox, oy, duration) }
                    } else {
                        animationScope().launch { moveScaleToTarget(c) }
                        animationScope().launch { moveRotateCard(c, base) }
                        animationScope().launch { moveSlideLeft(c, ox, oy) }
                    }

                    updateZIndex(zIndex() + 1)
                }

                BoardState.TurnPhase.Hand -> {
                    // Arriving in Hand only changes the phase. Positioning comes from the
                    // layoutHand call at the end, since sortHand is true here.
                    c.phase = BoardState.TurnPhase.Hand
                }

                else -> {}
            }
        }

        if (to == BoardState.TurnPhase.Center) {
            updateCenterDepth(centerDepth() + 1)
        }

        if (sortHand) {
            // The tween duration is reused as the reorganize delay. Because it is an Int, a scaled
            // delay below 1 truncates to 0 and switches the hand to the snap branch.
            layoutHand(duration, true)
        }
    }

    /** Lays the hand out again in its new order, e.g. once it is sorted by the trump. */
    fun refresh(animated: Boolean) {
        // A 300 delay animates the hand into place and 0 snaps it. Both paths size the row to the
        // actual card count.
        layoutHand(if (animated) 300 else 0, true)
    }

    fun refreshHand(animate: Boolean) = refresh(animate)
}
