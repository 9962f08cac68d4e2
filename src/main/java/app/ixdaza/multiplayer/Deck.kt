/*
 * Builds a fixed list of cards, one set per suit, decodes integer codes into cards and deals hands
 * at random. deal redeals until hasStrongHand finds at least one hand worth bidding on, and it
 * reads the current rules and random source from Game.current().
 */
package app.ixdaza.multiplayer

import ixdaza.game.Card
import ixdaza.game.DeckSource
import ixdaza.game.Hand
import game.Game

class Deck : DeckSource {
    private val cards = ArrayList<ScoredCard>()

    init {
        for (s in Card.Suit.entries) {
            // Each suit takes the ranks from ordinal 7 to the last one, then the Ace (One).
            for (v in 7..<Card.Rank.entries.size) {
                cards.add(ScoredCard(s, Card.Rank.entries[v]))
            }
            cards.add(ScoredCard(s, Card.Rank.One))
        }
    }

    /**
     * Decodes suit ordinal * 100 + rank ordinal, so 205 is suit index 2 and rank index 5.
     */
    override fun cardAt(integer: Int): Card {
        val s = integer / 100
        return ScoredCard(Card.Suit.entries[s], Card.Rank.entries[integer - s * 100])
    }

    override fun cards(nbJokers: Int): ArrayList<Card> {
        // The deck's own list is returned through a cast, not copied, and nbJokers has no effect.
        return cards as ArrayList<Card>
    }

    override fun deal(nbPlayers: Int, dealer: Int, nbJokers: Int): ArrayList<Hand> {
        val game = Game.current()
        var hands = ArrayList<Hand>()
        var ok = false
        // deal again until at least one hand is strong enough to bid
        while (!ok) {
            val copy = ArrayList<Card>()
            copy.addAll(cards)
            hands.clear()
            for (i in 0..<nbPlayers) {
                hands.add(app.ixdaza.multiplayer.Hand())
            }
            var index: Int
            var next = dealer
            // Deals 32 cards one at a time, starting with the player after the dealer and going
            // around modulo nbPlayers, each taken at a random index from what remains in the copy.
            for (i in 0..31) {
                next++
                next %= nbPlayers
                index = game.randomIndex(copy.size)
                hands[next].playedCards.add(copy[index])
                copy.removeAt(index)
            }
            ok = hasStrongHand(hands)
        }

        return hands
    }

    /**
     * A hand counts as strong when scoreHand gives more than 70 under any suit trump, or under
     * ToutAtout or SansAtout when the rules allow SansAtout.
     */
    fun hasStrongHand(hands: ArrayList<Hand>): Boolean {
        for (hand in hands) {
            val cards = ArrayList<Card>()
            cards.addAll(hand.playedCards)
            if (scoreHand(cards, Trump.Spade) > 70) return true
            if (scoreHand(cards, Trump.Heart) > 70) return true
            if (scoreHand(cards, Trump.Diamond) > 70) return true
            if (scoreHand(cards, Trump.Club) > 70) return true
            if ((Game.current().rules as IxdazaRules).isSansAtoutAllowed && scoreHand(
                    cards,
                    Trump.ToutAtout
                ) > 70
            ) return true
            if ((Game.current().rules as IxdazaRules).isSansAtoutAllowed && scoreHand(
                    cards,
                    Trump.SansAtout
                ) > 70
            ) return true
        }
        return false
    }
}
