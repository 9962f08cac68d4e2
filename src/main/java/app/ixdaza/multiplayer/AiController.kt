/*
 * Drives a computer seat: it keeps an Opponent per other seat, pools the cards the other seats
 * hold, checks whether a card beats the trick, and picks a weaker or stronger strategy from the AI
 * level. updateSeenCards rebuilds this state, then onBidMade and onCardPlayed narrow each
 * Opponent's possible cards as bids and cards arrive.
 */
package app.ixdaza.multiplayer

import ixdaza.game.Card
import game.Game as GameManager

class AiController(
    val player: GamePlayer,
) {
    val opponents = ArrayList<Opponent>()
    val seenCards = ArrayList<CardOrderedGame>()
    var bidValue: Int
    var leadIndex = -1

    init {
        // Lists the other seats in play order after this one, wrapping round; for position 2 of 4
        // this gives 3, 0, 1.
        var i = (player.position + 1) % player.playerCount
        while (i != player.position) {
            opponents.add(Opponent(i))
            i++
            i %= player.playerCount
        }

        // The AI level is read once here and steers chooseBid and adjustRisk.
        bidValue = GameManager.instance.aiLevel
    }

    /** The trump ordinal this AI bid, -1 for none. */
    private var bidTrump = -1

    fun announcedTrump(): Int = bidTrump

    fun announceTrump(trump: Int) {
        bidTrump = trump
    }

    fun player(): GamePlayer = player

    fun opponents(): ArrayList<Opponent> = opponents

    /** The cards the other seats may still hold. */
    fun playedCards(): ArrayList<CardOrderedGame> = seenCards

    fun playableCards(lastCards: ArrayList<CardOrderedGame>, trump: Trump): ArrayList<CardOrderedGame> = getPlayableCards(lastCards, trump)

    fun isWinning(lastCards: ArrayList<CardOrderedGame>, leadCard: CardOrderedGame, card: CardOrderedGame): Boolean = isValidPlay(lastCards, leadCard, card)

    fun updateSeenCards() {
        // Rebuilds from scratch on each call, so earlier cards and the lead index do not carry
        // over.
        seenCards.clear()
        leadIndex = -1
        for (otherPlayer in GameManager.instance.deal.players) {
            if (otherPlayer.position != player.position) {
                seenCards.addAll((otherPlayer as GamePlayer).hand.cards as ArrayList<CardOrderedGame>)
            }
        }

        val lastCard = (GameManager.instance.deal as GameDeal).currentCard
        for (opponent in opponents) {
            // Each opponent copies the same pooled list into its own remainingCards and takes its
            // current hand size.
            opponent.reset(GameManager.instance.deal.handArray[opponent.playerIndex].cards.size, seenCards)

            // Opponents without an announcement can't hold the current card
            if (opponent.announcedPoints == -1 && lastCard != null) {
                opponent.remainingCards.removeAll { it.suit == lastCard.suit && it.rank == lastCard.rank }
            }
        }
    }

    fun isValidPlay(
        lastCards: ArrayList<CardOrderedGame>,
        firstCard: CardOrderedGame,
        trick: CardOrderedGame,
    ): Boolean {
        // Without a trump suit, no card counts as winning.
        val trump = (GameManager.instance.deal as GameDeal).trumpSuit ?: return false

        if (trick.suit != firstCard.suit && !trump.isTrump(trick.suit)) {
            return false
        }

        for (card in lastCards) {
            // A higher card of the same suit, or a trump against a non-trump or lower trump,
            // already in the trick means the candidate does not win.
            if (card.suit == trick.suit && card.strength(trump) > trick.strength(trump) ||
                trump.isTrump(card.suit) && (!trump.isTrump(trick.suit) || card.strength(trump) > trick.strength(trump))
            ) {
                return false
            }
        }

        return true
    }

    fun getPlayableCards(
        lastCards: ArrayList<CardOrderedGame>,
        trump: Trump,
    ): ArrayList<CardOrderedGame> {
        val playableCards = ArrayList<CardOrderedGame>()
        for (card in player.hand.cards) {
            if ((player.hand as Hand).canPlay(card as CardOrderedGame, lastCards, trump)) {
                playableCards.add(card)
            }
        }

        return playableCards
    }

    /**
     * At level 50, the draw of 25 to 100 exceeds 50 for 50 of its 76 values, so the weaker
     * announce runs about two thirds of the time.
     */
    fun chooseBid() {
        // Between the two levels, the weaker strategy is picked at random, less often as the level grows
        val bid = when {
            (bidValue <= 25) -> chooseAnnounce()
            (bidValue == 100) -> chooseBestBid()
            (0..75).random() + 25 > bidValue -> chooseAnnounce()
            else -> chooseBestBid()
        }

        player.sendTake(
            points = bid[0],
            contract = bid[1],
        )
    }

    fun adjustRisk() {
        when {
            // At level 10 the weaker play gets a factor of 0.4; levels 26 to 99 use the same
            // random draw as chooseBid.
            bidValue <= 25 -> playTurn(bidValue.toDouble() / 25)
            bidValue >= 100 -> playBestCard()
            (0..75).random() + 25 > bidValue -> playTurn(1.0)
            else -> playBestCard()
        }
    }

    fun onCardPlayed(
        lastPlayer: GamePlayer,
        lastCard: CardOrderedGame,
        currentTrick: ArrayList<CardOrderedGame>,
    ) {
        // Every opponent gets the card, since each checks whether the seat was its own.
        if (lastPlayer.position != player.position) {
            for (opponent in opponents) {
                opponent.updateFromTrick(lastPlayer, lastCard, currentTrick)
            }

            removeSeenCard(lastCard)
        }
    }

    /**
     * The parameter player shadows the property, so this.player is the AI's own seat.
     */
    fun onBidMade(
        player: GamePlayer,
        points: Int,
        bonus: Int,
    ) {
        // Register what the user answered
        if (player.position != this.player.position) {
            for (opponent in opponents) {
                if (opponent.playerIndex == player.position) {
                    opponent.announcedPoints = points
                    opponent.announcedBonus = bonus
                    break
                }
            }
        }
    }

    fun removeSeenCard(card: Card) {
        // Removes every card equal to the given one.
        seenCards.removeAll {
            it == card
        }
    }
}
