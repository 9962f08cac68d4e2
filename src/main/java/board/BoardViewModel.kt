package board

import android.content.res.Resources
import android.view.Choreographer
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import card.BoardState
import engine.ActionType
import engine.GameAction
import ixdaza.game.Card
import kotlinx.coroutines.CoroutineScope
import game.Game as AppSession

/**
 * Base of the card board's view model: the cards on the board, the board's size and the sizes of a
 * card, the animation scope, and the way back to the deal (a play, the end of the deal animation).
 * Offsets are in pixels from the centre of the board.
 */
abstract class BoardViewModel : ViewModel() {
    // Snapshot state, so the board is drawn anew when a new deal's cards replace the old ones.
    private val cards = mutableStateListOf<BoardState>()
    /**
     * zIndex and centerDepth are plain counters, not snapshot state. Changing them does not redraw
     * the board by itself.
     */
    private var zIndex = 0
    private var centerDepth = 0
    // The frame clock of this thread's current Choreographer (AndroidUiDispatcher.Main keeps the first one for good).
    private val animationScope by lazy { CoroutineScope(viewModelScope.coroutineContext + AndroidUiFrameClock(Choreographer.getInstance())) }

    /** Runs after the cards were dealt: lays them out, then tells the deal the board is ready. */
    abstract fun compute()

    abstract fun arrangeTrick(animate: Boolean = true, time: Int = 100)

    abstract fun onCardTapped(cardViewModel: BoardState)

    abstract fun moveCards(cards: List<BoardState>, to: BoardState.TurnPhase, animate: Boolean)

    /** After a resume, puts every card that is not in the hand back at its place at once. */
    open fun resumeDidEnd() {
        // Hand and Waiting cards are skipped, so cards still waiting to be dealt stay where they
        // are.
        for (phase in BoardState.TurnPhase.values()) {
            if (phase == BoardState.TurnPhase.Hand || phase == BoardState.TurnPhase.Waiting) continue
            val group = cards.filter { it.phase == phase }
            // animate = false places each group at once instead of animating from the last
            // position.
            moveCards(group, phase, false)
        }
    }

    /** A new deal's cards: they replace the board's cards. */
    open fun onCardsSet(cards: ArrayList<BoardState>) {
        // The list is cleared and refilled in place, so the snapshot list the board observes stays
        // the same object.
        this.cards.clear()
        this.cards.addAll(cards)
        // The stacking counters start over with each deal.
        zIndex = 0
        centerDepth = 0
    }

    fun boardCards(): List<BoardState> = cards

    /** The deal animation is over. */
    fun finishTurn() {
        AppSession.instance().deal().requestDealReady()
    }

    /** Seat 0 plays these cards, if the deal lets it play them. */
    fun playCards(cards: ArrayList<BoardState>) {
        val deal = AppSession.instance().deal()
        val played = ArrayList<Card>(cards.map { it.card() })
        // An empty selection, or any card the deal does not allow now, sends nothing. containsAll
        // ignores order and repeats.
        if (played.isEmpty() || !deal.playableCards().containsAll(played)) return
        deal.sendEvent(GameAction(ActionType.Play, 0, cards = played))
    }

    /**
     * The board size is the whole display in pixels, not the measured size of the composable.
     */
    fun boardWidth(): Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    fun boardHeight(): Float = Resources.getSystem().displayMetrics.heightPixels.toFloat()

    fun animationScope(): CoroutineScope = animationScope

    fun zIndex(): Int = zIndex

    fun updateZIndex(value: Int) {
        zIndex = value
    }

    fun centerDepth(): Int = centerDepth

    fun updateCenterDepth(value: Int) {
        centerDepth = value
    }

    companion object {
        /**
         * These are read again on each use. At density 2.0 a card is 128 × 192 px, the raise is 40
         * px and the hand spacing is 80 px.
         */
        private val density get() = Resources.getSystem().displayMetrics.density

        /** Width and height of a card. */
        val cardSize: Size get() = Size(64 * density, 96 * density)

        /** How far a raised card stands above the hand. */
        val raiseOffset: Float get() = 20 * density

        /** Scale of the cards played to the centre. */
        const val targetScale: Float = 0.9f

        /** Distance between two cards of the hand. */
        fun cardSpacing(): Float = 40 * density

        /** Height of a hand card shown above the bottom of the board. */
        fun cardOffset(): Float = 80 * density
    }
}
