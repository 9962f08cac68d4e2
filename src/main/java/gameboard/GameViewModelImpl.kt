package gameboard

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import app.ixdaza.multiplayer.Announce
import app.ixdaza.multiplayer.GamePlayer
import com.velteno.ixdaza.R
import engine.ActionType
import engine.GameAction
import game.Game
import ixdaza.game.Card

/**
 * The game screen's state, driven by the deal: the bid controls, the score box, the messages and
 * the overlays. It registers itself with the game when the screen creates it.
 */
class GameViewModelImpl : ixdaza.game.GameViewModel() {

    class Hud {
        val turnIndicator: MutableState<Boolean> = mutableStateOf(false)
    }

    /** The last round's result, for the score popup. */
    data class RoundEnd(val team: Int, val bid: Int, val made: Boolean)

    val announcement: MutableState<Announce?> = mutableStateOf(null)
    val message: MutableState<String?> = mutableStateOf(null)
    val takeMessage: MutableState<String> = mutableStateOf("")
    val pendingTakeMessage: MutableState<String> = mutableStateOf("")
    /** Seat 0 may bid now. */
    val playerTurn: MutableState<Boolean> = mutableStateOf(false)
    val takeControlsVisible: MutableState<Boolean> = mutableStateOf(false)
    val hasMelds: MutableState<Boolean> = mutableStateOf(false)
    val hud = Hud()
    /**
     * -1 means no seat is highlighted, and reset restores it.
     */
    val highlightedPlayer: MutableState<Int> = mutableStateOf(-1)
    val roundEnd: MutableState<RoundEnd?> = mutableStateOf(null)
    private val pendingCards: SnapshotStateList<Card> = mutableStateListOf()

    /**
     * Scores are kept as display text, starting at "0".
     */
    private val roundScore1: MutableState<String> = mutableStateOf("0")
    private val roundScore2: MutableState<String> = mutableStateOf("0")
    private val totalScore1: MutableState<String> = mutableStateOf("0")
    private val totalScore2: MutableState<String> = mutableStateOf("0")

    val teamOneName: MutableState<String> = mutableStateOf("")
    val teamTwoName: MutableState<String> = mutableStateOf("")
    val teamNameBackground: MutableState<Color> = mutableStateOf(Color.Black)
    /** The last trick can be shown: set once a trick is taken, cleared by a new deal. */
    val showRewindIcon: MutableState<Boolean> = mutableStateOf(false)
    val rewindRequested: MutableState<Boolean> = mutableStateOf(false)
    val showRewind: MutableState<Boolean> = mutableStateOf(false)
    val rewindPending: MutableState<Int?> = mutableStateOf(null)
    val showEvent: MutableState<String?> = mutableStateOf(null)
    /** The banner shows while a game is on screen (it hides itself once ads are removed). */
    val showBanner: MutableState<Boolean> = mutableStateOf(true)
    val showTable: MutableState<Boolean> = mutableStateOf(false)
    val showExit: MutableState<Boolean> = mutableStateOf(false)

    // The screen's names for the deal's states.
    val showBid: MutableState<Boolean> get() = takeControlsVisible
    val bidEnabled: MutableState<Boolean> get() = playerTurn
    val showScore: MutableState<Boolean> get() = gameOver
    val showWaiting: MutableState<Boolean> get() = waiting
    val showRewindView: MutableState<Boolean> get() = showRewind

    init {
        // Construction replaces any view model the game held, so Game.instance.viewModel points at
        // the newest instance.
        Game.instance.viewModel = this
        // A continued game shows its scores at once.
        (Game.instance.currentDeal as? app.ixdaza.multiplayer.MultiplayerIxdazaGame)?.updateScoreView(false)
    }

    fun message(): MutableState<String?> = message
    fun busy(): MutableState<Boolean> = busy
    fun waiting(): MutableState<Boolean> = waiting
    fun gameOver(): MutableState<Boolean> = gameOver
    fun statusText(): MutableState<String?> = statusText
    /**
     * boardVisible returns showRewindIcon itself, so the two always read the same.
     */
    fun boardVisible(): MutableState<Boolean> = showRewindIcon
    fun pendingCards(): SnapshotStateList<Card> = pendingCards
    fun roundScore1(): MutableState<String> = roundScore1
    fun roundScore2(): MutableState<String> = roundScore2
    fun totalScore1(): MutableState<String> = totalScore1
    fun totalScore2(): MutableState<String> = totalScore2

    /** A new round: nothing of the last one stays on screen. */
    fun reset() {
        // Scores, roundEnd and the rewind and overlay flags are left untouched here.
        announcement.value = null
        message.value = null
        takeMessage.value = ""
        pendingTakeMessage.value = ""
        playerTurn.value = false
        takeControlsVisible.value = false
        hasMelds.value = false
        highlightedPlayer.value = -1
        pendingCards.clear()
    }

    /** Team 0 (seats 0 and 2): this round's card and announce points, and the game total. */
    fun updateScoreTeam0(cardPoints: Int, announcePoints: Int, total: Int, alert: Int) {
        // The round score is the sum as text: 12 card points and 20 announce points show "32".
        roundScore1.value = (cardPoints + announcePoints).toString()
        totalScore1.value = total.toString()
    }

    fun updateScoreTeam1(cardPoints: Int, announcePoints: Int, total: Int, alert: Int) {
        roundScore2.value = (cardPoints + announcePoints).toString()
        totalScore2.value = total.toString()
    }

    /**
     * Replaces any earlier result, so the popup shows only the latest round.
     */
    fun showRoundEnd(team: Int, bid: Int, made: Boolean) {
        roundEnd.value = RoundEnd(team, bid, made)
    }

    /** The announce message was set: the screen shows it anew. */
    fun refreshAnnouncement() {
        // hasMelds follows whether message is non-null, not the announcement.
        hasMelds.value = message.value != null
    }

    fun highlightPlayer(seat: Int) {
        highlightedPlayer.value = seat
    }

    /** A seat's turn to bid starts: the board shows the hand as it is now. */
    fun refreshBoard() {
        // Does nothing when no board view model is registered.
        Game.instance.boardViewModel?.refresh(false)
    }

    /** The cards leave the table (all seats passed, the deal is redone). */
    fun endTrick() {
        // An empty list clears the cards from the board.
        Game.instance.boardViewModel?.onCardsSet(arrayListOf())
    }

    /** The players went on to the next round: the score popup closes. */
    override fun endRound() {
        // statusText is cleared along with the popup.
        gameOver.value = false
        statusText.value = null
    }

    fun resumeDidEnd() {
        // A game left (its deal cleared as its screen goes) has no board to lay out again.
        if (Game.instance.currentDeal != null) Game.instance.boardViewModel?.resumeDidEnd()
    }

    /**
     * The when has no else branch, so a new suit needs its own icon branch here.
     */
    fun getTrumpIconRes(suit: Card.Suit, context: Context): Int = when (suit) {
        Card.Suit.Club -> R.drawable.ic_club
        Card.Suit.Diamond -> R.drawable.ic_diamond
        Card.Suit.Spade -> R.drawable.ic_spade
        Card.Suit.Heart -> R.drawable.ic_heart
    }

    override fun startGame() {
        Game.instance.startNewGame()
    }

    override fun startRound() {
        Game.instance.deal.startRound()
    }

    override fun getPlayableCards(lastCards: ArrayList<Card>): ArrayList<Card> = Game.instance.deal.playableCards()

    override fun playCard(index: Int) {
        // index is a position in seat 0's current hand and must be in range.
        val card = Game.instance.deal.players[0].hand.cards[index]
        Game.instance.deal.sendEvent(GameAction(ActionType.Play, 0, cards = arrayListOf(card)))
    }

    override fun showMessage(message: String) {
        this.message.value = message
    }

    override fun animateTrick(cards: ArrayList<Card>, trickOwner: Int) {
        // Only the highlight changes here: the trick owner's seat is marked.
        highlightPlayer(trickOwner)
    }

    /**
     * Seat 0 must be a GamePlayer, or the cast throws.
     */
    override fun passTurn() {
        (Game.instance.deal.players[0] as GamePlayer).pass()
    }

    companion object {
        /** A seat's box on the screen, in dp. */
        val playerSize = Size(90f, 110f)
        val playerSpacing = 10f
    }
}
