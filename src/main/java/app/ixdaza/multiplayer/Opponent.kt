package app.ixdaza.multiplayer

import ixdaza.game.Card
import game.Game as GameManager

/**
 * Narrows down which cards one other seat may still hold, from its bids and plays.
 */
class Opponent(val playerIndex: Int) {
    private var cardsLeft = 0
    var winningCard: Card? = null
    var announcedPoints = 0
    var announcedBonus: Int = 0
    val remainingCards = ArrayList<CardOrderedGame>()
    var weights = ArrayList<Double>()
    private val playedCards = ArrayList<Card>()

    fun possibleCards(): ArrayList<CardOrderedGame> = remainingCards

    fun possibleCardsProba(): ArrayList<Double> = weights

    fun setPossibleCardsProba(list: ArrayList<Double>) {
        weights = list
    }

    fun position(): Int = playerIndex

    /** The last card this seat played. */
    fun lastCard(): Card? = playedCards.lastOrNull()

    fun playCard(card: Card) {
        playedCards.add(card)
        cardsLeft--
    }

    fun reset(
        nbCards: Int,
        remainingCards: ArrayList<CardOrderedGame>,
    ) {
        cardsLeft = nbCards
        playedCards.clear()
        this.remainingCards.clear()
        // Entries are copied, so later removals leave the caller's list untouched.
        this.remainingCards.addAll(remainingCards)
        winningCard = null
    }

    fun updateFromTrick(
        lastPlayer: GamePlayer,
        lastCard: CardOrderedGame,
        currentTrick: ArrayList<CardOrderedGame>,
    ) {
        // Requires the trump suit to be set; a null trump throws here.
        val trump = (GameManager.instance.deal as GameDeal).trumpSuit!!

        // The card was played by this opponent
        if (lastPlayer.position == this.playerIndex) {
            this.playCard(lastCard)

            if (currentTrick.isEmpty() || lastCard.suit == currentTrick.first().suit) {
                if (trump.isTrump(lastCard.suit) || trump == Trump.ToutAtout) {
                    // Find currently winning card
                    var win_value = -1
                    for (c in currentTrick) {
                        if (c.suit == lastCard.suit && c.strength(trump) > win_value) {
                            win_value = c.strength(trump)
                        }
                    }

                    if (win_value > lastCard.strength(trump)) {
                        // The winning card is higher than the played one: he can't have any
                        // cards of the trump suit with a higher value
                        remainingCards.removeAll {
                            it.suit == lastCard.suit &&
                                it.strength(trump) > win_value
                        }
                    }
                }
            } else {
                // Find the suit to play
                val wsuit = currentTrick.first().suit

                // Remove this suit from possibilities if the user did not play it
                if (lastCard.suit != wsuit) {
                    // Not playing the suit of the led card means this seat holds none of that
                    // suit.
                    remainingCards.removeAll { it.suit == wsuit }

                    // Remove the trump suit if the current winning card was already from the trump suit
                    // unless the trump suits was wsuit in which case trumps are losing
                    var wwcard_trump = false
                    // This is the card before the last one, taken only when the trick holds at
                    // least two cards.
                    val wwcard = if (currentTrick.size >= 2) currentTrick[currentTrick.size - 2] else null
                    if (wwcard != null) {
                        if (wwcard.suit == wsuit || trump.isTrump(wwcard.suit)) {
                            wwcard_trump = true
                        }

                        // The flag is cleared if any trick card beats that card in its suit, or is
                        // a trump of another suit.
                        for (card in currentTrick) {
                            if ((card.suit == wwcard.suit && card.strength(trump) > wwcard.strength(trump)) ||
                                (card.suit != wwcard.suit && trump.isTrump(card.suit))
                            ) {
                                wwcard_trump = false
                                break
                            }
                        }
                    }

                    if (!trump.isTrump(lastCard.suit) && !wwcard_trump) {
                        // The user did not play trumps
                        remainingCards.removeAll { trump.isTrump(it.suit) }
                    }

                    // User played the first trump
                    if (winningCard == null && trump.isTrump(lastCard.suit)) {
                        // Keeps only the first trump this seat played since the last reset.
                        winningCard = lastCard
                    }
                }
            }
        } else {
            // The player who announced the marriage holds its other card
            if (lastPlayer.marriageCounts[lastCard.suit.ordinal] > 0 && trump.isTrump(lastCard.suit)) {
                // King and queen pair up; any other rank has no partner to remove.
                val otherRank = if (lastCard.rank == Card.Rank.King) {
                    Card.Rank.Queen
                } else if (lastCard.rank == Card.Rank.Queen) {
                    Card.Rank.King
                } else {
                    null
                }
                if (otherRank != null) {
                    for (i in remainingCards.indices) {
                        if (remainingCards[i].suit == lastCard.suit && remainingCards[i].rank == otherRank) {
                            remainingCards.removeAt(i)
                            break
                        }
                    }
                }
            }
        }

        // The played card always leaves the candidates; only the first equal entry is removed.
        for (i in remainingCards.indices) {
            if (remainingCards[i] == lastCard) {
                remainingCards.removeAt(i)
                break
            }
        }
    }
}
