package app.ixdaza.multiplayer

import android.os.Handler
import android.os.Looper
import card.BoardState
import engine.ActionType
import engine.GameAction
import game.Game
import game.state.GameStatePlay
import game.state.GameStateTake
import gameboard.GamePlayerViewModel
import ixdaza.game.Card
import ixdaza.game.TablePlayer
import ixdaza.game.PlayerType

/**
 * A seat of the Ixdaza table: its hand, its bids and plays (sent to the deal as actions), its
 * belote tracking and, for an AI seat, the AI that plays it.
 */
class GamePlayer(
    position: Int,
    players: Int,
    name: String,
    nameColor: String,
    picture: String,
    countryCode: String,
    score: Int,
    playerType: PlayerType,
    val viewModel: GamePlayerViewModel,
) : TablePlayer(position, name, score, playerType) {

    val playerCount: Int = players
    val color: String = nameColor
    val picture: String = picture
    val avatar: String = picture
    val countryCode: String = countryCode
    val rank: Int get() = score
    val index: Int get() = position

    /**
     * One entry per suit, by ordinal. It is 2 while the King and Queen of the trump suit are held,
     * and counts down as each is played.
     */
    var marriageCounts = IntArray(4)
    var lastTakeIndex: Int = -1
    var pendingValue: Int = 0
    var handAnnounces = ArrayList<Announce>()
    var roundIndex: Int = 0
        private set

    private var controller: AiController? = null
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** The AI of an AI seat. */
    val ai: AiController?
        get() {
            if (type != PlayerType.AI) return null
            // Created on first use for an AI seat and kept after that. Other seats get null.
            if (controller == null) controller = AiController(this)
            return controller
        }

    fun hand(): ixdaza.game.Hand = hand
    fun position(): Int = position

    @JvmName("changeName")
    fun setName(name: String) {
        this.name = name
    }

    @JvmName("changeScore")
    fun setScore(score: Int) {
        this.score = score
    }

    @JvmName("changeMarriageCounts")
    fun setMarriageCounts(counts: IntArray) {
        marriageCounts = counts
    }

    fun setRoundIndex(index: Int) {
        roundIndex = index
    }

    fun dealHand(hand: Hand) {
        this.hand = hand
        hand.onAction(this)
    }

    private fun deal(): MultiplayerIxdazaGame = Game.instance.deal as MultiplayerIxdazaGame

    // -- Bidding --

    /** points: trump ordinal, -1 pass, -2 coinche, -3 surcoinche; contract: the bid. */
    fun sendTake(points: Int, contract: Int) {
        // Example: trump 2 bidding 90 sends 2090, and a pass sends -1000. The two parts stay apart
        // only while contract is below 1000.
        deal().sendEvent(GameAction(ActionType.Take, position, value = points * 1000 + contract))
    }

    fun pass() = sendTake(-1, 0)

    fun bid(deadline: Double, canAdvance: Boolean) {
        viewModel.setProgress(true, position, deadline)
    }

    fun notifyPlayerScore(bidder: GamePlayer, action: Int, detail: Int) {
        ai?.onBidMade(bidder, action, detail)
    }

    /** A belote is held when King and Queen of a trump suit are both in hand. */
    fun countMarriages(trump: Trump) {
        for (suit in Card.Suit.values()) {
            val cards = hand.cards
            // Every suit is rewritten, so counts from the previous deal are cleared.
            val held = trump.isTrump(suit) && cards.contains(Card(suit, Card.Rank.King)) && cards.contains(Card(suit, Card.Rank.Queen))
            marriageCounts[suit.ordinal] = if (held) 2 else 0
        }
    }

    // -- Play --

    fun playNextCard(delay: Double, canAdvance: Boolean) {
        viewModel.setProgress(true, position, tb.Clock.now() + delay)
        // The announces of the hand are offered at the first card of the round.
        if (position == 0 && type == PlayerType.Human && hand.cards.size == Hand.HAND_SIZE && handAnnounces.isNotEmpty()) {
            deal().setCurrentAnnounce(handAnnounces.first())
        }
    }

    /** Plays the first card the rules allow on this trick. */
    fun autoPlay(trick: ArrayList<ScoredCard>) {
        // No card is played before a trump suit is set.
        val trump = deal().trumpSuit ?: return
        // When no card is allowed, nothing is sent.
        val card = hand.cards.firstOrNull { (hand as Hand).canPlay(it as ScoredCard, trick, trump) } ?: return
        deal().sendEvent(GameAction(ActionType.Play, position, cards = arrayListOf(card)))
    }

    /** Takes the cards out of the hand onto the table; PlayDone follows when they are there. */
    fun playCards(cards: ArrayList<Card>) {
        hand.onHandDealt(cards)
        viewModel.setProgress(false, position)
        // Once seat 0 has played, its announce can no longer be declared.
        if (position == 0) deal().clearAnnounceState()
        Game.instance.boardViewModel?.let { board -> board.moveCards(board.boardCards().filter { it.card() in cards }, BoardState.TurnPhase.Center, true) }
        for (participant in deal().players) {
            participant.onTrickPlayed(this, cards)
        }
        val deal = deal()
        // In an instant deal PlayDone is queued at once. Otherwise it waits scaledDelay(0.3), so
        // the move to the centre can show.
        val done = { deal.enqueueAction(GameAction(ActionType.PlayDone, position)) }
        if (deal.isInstant()) done() else handler.postDelayed(done, app.prefs.scaledDelay(0.3))
    }

    override fun onTrickPlayed(player: TablePlayer, cards: ArrayList<Card>) {
        val ai = ai ?: return
        for (card in cards) {
            // Each card gets its own copy of the played list, so later plays do not change what
            // the AI was given.
            ai.onCardPlayed(player as GamePlayer, card as ScoredCard, ArrayList(deal().playedCards))
        }
    }

    // -- Announces --

    fun showAnnounce(cards: ArrayList<Card>, text: String) {
        viewModel.announcement.value = text
        viewModel.hideMessage(2000)
        Game.instance.boardViewModel?.let { board -> board.throwAnnounce(position, ArrayList(board.boardCards().filter { it.card() in cards })) }
    }

    fun confirmAnnounce(announce: Announce, accepted: Boolean) {
        if (accepted) {
            // Sent as seat 0, the only seat that playNextCard offers announces to.
            deal().sendEvent(GameAction(ActionType.Announce, 0, cards = (hand as Hand).findCardsForAnnounce(announce), value = announce.toKey()))
        } else {
            handAnnounces.remove(announce)
            // The hand's next announce is offered once this answer is cleared.
            handler.post { if (hand.cards.size == Hand.HAND_SIZE) handAnnounces.firstOrNull()?.let { deal().setCurrentAnnounce(it) } }
        }
    }

    /** A King or Queen of the belote is played: the count goes down, at 0 the belote is made. */
    fun showBeloteMessage(suit: Int, animated: Boolean) {
        // Example: starting at 2, playing the King gives 1 and "Belote", then the Queen gives 0
        // and "Rebelote".
        marriageCounts[suit] -= 1
        viewModel.announcement.value = if (marriageCounts[suit] == 0) "Rebelote" else "Belote"
        // When not animated, the message is hidden at once.
        if (animated) viewModel.hideMessage(1500) else viewModel.hideMessage(0)
    }

    fun updateSeat(trumpSuit: Int, bonus: Int, role: Int) {
        // A negative trumpSuit clears the trump shown.
        viewModel.announceInfo.value = if (trumpSuit >= 0) Trump.values()[trumpSuit] else null
    }

    fun resetRound() {
        viewModel.hideMessage(0)
    }

    // -- AI --

    /** The AI acts for this seat in the given state. */
    fun actForAi(state: engine.GameState) {
        val ai = ai ?: return
        when (state) {
            is GameStateTake -> ai.chooseBid()
            is GameStatePlay -> {
                // With a full hand, the AI declares its first announce instead of adjusting risk.
                if (hand.cards.size == Hand.HAND_SIZE && handAnnounces.isNotEmpty()) {
                    val announce = handAnnounces.first()
                    deal().sendEvent(GameAction(ActionType.Announce, position, cards = (hand as Hand).findCardsForAnnounce(announce), value = announce.toKey()))
                } else {
                    ai.adjustRisk()
                }
            }
        }
    }
}
