/*
 * Keeps one player's cards in playedCards and answers rule questions about them: whether a card is
 * legal on the current trick, which announces the cards form, and which cards back an announce.
 * The ixdaza.game.Hand callbacks feed the state: onHandDealt removes cards from playedCards, and
 * onTrickUpdated replaces the list that getHand returns. findAnnounces calls findSequences for
 * each colour, and findCardsForAnnounce rebuilds the cards from an announce's top rank. Ranks come
 * from ScoredCard.scoring.plainRank and strength(trump).
 */
package app.ixdaza.multiplayer

import ixdaza.game.Card
import ixdaza.game.TablePlayer
import java.util.Collections
import kotlin.math.max

class Hand: ixdaza.game.Hand {
    private var owner: TablePlayer? = null
    private var trick = ArrayList<Card>()
    override val playedCards: ArrayList<Card> = ArrayList<Card>()

    override fun onAction(player: TablePlayer?) {
        owner = player
    }

    /**
     * Removes each given card from the first entry in playedCards that matches colour, rank and id
     * together, so a duplicate in the input removes a second equal card if one exists.
     */
    override fun onHandDealt(cardsToRemove: ArrayList<Card>) {
        val originalSize = playedCards.size
        val count = cardsToRemove.size
        for (c in cardsToRemove) {
            for ((idx, p) in playedCards.withIndex())
                if (c.color == p.color && c.rank == p.rank && c.id == p.id) {
                    playedCards.removeAt(idx)
                    break
                }
        }
        // The size drops by less than count when a card is not found; the cards that were matched
        // stay removed.
        if (playedCards.size != originalSize - count) {
            println("cards not found in  hand")
        }
    }
    override fun onTrickUpdated(cards: ArrayList<Card>) {
        // Keeps the caller's list itself, and getHand returns this list, not playedCards.
        trick = cards
    }
    override fun getHand(): ArrayList<Card> { return trick }

    /** The trump the hand is sorted for. */
    var trump: Trump = Trump.Heart

    fun sortFor(trump: Trump) {
        this.trump = trump
        sortCards(trump)
    }

    // Checks whether the card may be played on the current trick (following suit, trumping, overtrumping)
    fun canPlay(card: ScoredCard, current: ArrayList<ScoredCard>, trump: Trump): Boolean {
        // An empty trick accepts any card. Colour is compared with cLast, the lead card of the
        // trick.
        val trumpSuit = trump.asSuit()
        if (current.isEmpty())
            return true
        val cLast = current.first()
        // raise is true only when the trick has at least two cards and the card at size-2 is still
        // unbeaten. While it stays true, the trump checks below are skipped.
        var raise = false

        if (card.color != cLast.color) {
            // hasTrump is false under SansAtout and ToutAtout, so the !! is reached only for a
            // suit trump.
            val hasTrump = if (trump.trump) ScoredCard.scoring.countColor(playedCards, trumpSuit!!) > 0 else false
            if (current.size >= 2) {
                // With two cards played this is the lead itself, and with three it is the second
                // card.
                val cMaster = current[current.size - 2]

                /* the partner's card is still master */
                raise = cMaster.color == cLast.color || cMaster.color == trumpSuit
                // Example with Heart as trump and the trick [Spade King, Heart Seven]: cMaster is
                // the Spade King and raise starts true, but the Heart Seven is a trump of another
                // colour and clears it.
                for (c in current) {
                    if (c.color == cMaster.color) {
                        if (c.strength(trump) > cMaster.strength(trump)) {
                            raise = false
                            break
                        }
                    } else {
                        if (c.color == trumpSuit) {
                            raise = false
                            break
                        }
                    }
                }
            }
            if (!raise) {
                // Without raise, a player holding any trump must play one. In the example above, a
                // Club from a hand holding a Heart is refused here.
                if (hasTrump && card.color != trumpSuit) return false
            }
            // Holding any card of the lead colour refuses every other colour, whatever raise is.
            for (c in playedCards) {
                if (c.color == cLast.color) {
                    return false
                }
            }
            if (!raise) {
                if (card.color == trumpSuit) {
                    // r is the strongest trump already in the trick, or -1 if there is none. A
                    // weaker trump is refused only when the hand holds a trump stronger than r.
                    var r = -1
                    for (c in current) if (c.color == trumpSuit) if (c.strength(trump) > r) r = c.strength(trump)
                    if (card.strength(trump) < r) {
                        for (c in playedCards) {
                            if (c.color == trumpSuit) {
                                if ((c as ScoredCard).strength(trump) > r) return false
                            }
                        }
                    }
                }
            }
            } else {
            // This branch follows the lead colour. Overtrumping is checked when the lead colour is
            // the trump suit, or for any colour under ToutAtout; under SansAtout trumpSuit is
            // null, so nothing is checked.
            if (card.color == trumpSuit || (card.color == cLast.color && trump == Trump.ToutAtout)) {
                var r2 = -1
                for (c in current) if (c.color == card.color) if (c.strength(trump) > r2) r2 = c.strength(trump)
                // Playing under r2 is refused only if the hand holds a card of that colour
                // stronger than r2.
                if (card.strength(trump) < r2) for (c in playedCards) if (c.color == card.color)
                    if ((c as ScoredCard).strength(trump) > r2) return false
            }
        }
        return true
    }
    fun findSequences(color: Card.Suit): ArrayList<Announce> {
        var sorted = true
        val sequence = ArrayList<Card>()
        for (c in playedCards) if (c.color == color)
            sequence.add(c)
        // Sorts ascending by plainRank: each pass swaps the first neighbouring pair it finds out
        // of order and starts again, until a pass makes no swap. At i = 0 a card is compared with
        // itself and never swapped.
        while (sorted == true) {
            sorted = false
            for (i in 0 until sequence.size) {
                val o1 = max(i - 1, 0)
                if (ScoredCard.scoring.plainRank((sequence[o1] as ScoredCard).rank) > ScoredCard.scoring.plainRank((sequence[i] as ScoredCard).rank)) {
                    Collections.swap(sequence, o1, i)
                    sorted = true
                    break
                }
            }
        }
        val series = ArrayList<Announce>()
        var min = Card.Rank.Joker
        var count = 0
        var lastRank = -100
        // count is the length of the current run and min is the rank of its latest, and so
        // highest, card. A sixth consecutive card closes the run as a Cent. Example: plainRank
        // values 2, 3, 4, 6 close a Tierce at 6, topped by the value-4 card, and the lone 6
        // reports nothing.
        for (c in sequence) {
            val rank = ScoredCard.scoring.plainRank(c.rank)
            if ((count < 5 && rank == lastRank + 1) || count == 0) {
                ++count
                min = c.rank
            } else {
                // A three-card run whose top card is Nine is not reported, and runs of one or two
                // cards never are.
                if (count == 3 && min != Card.Rank.Nine) {
                    series.add(Announce(AnnounceType.Tierce, color, min))
                } else if (count == 4) {
                    series.add(Announce(AnnounceType.Cinquante, color, min))
                } else if (count >= 5) {
                    series.add(Announce(AnnounceType.Cent, color, min))
                }
                count = 1
            }
            lastRank = rank
        }
        // Closes the last run, because the loop reports a run only when a later card breaks it.
        if (count == 3 && min != Card.Rank.Nine) {
            series.add(Announce(AnnounceType.Tierce, color, min))
        } else if (count == 4) {
            series.add(Announce(AnnounceType.Cinquante, color, min))
        } else if (count >= 5) {
            series.add(Announce(AnnounceType.Cent, color, min))
        }
        return series
    }

    fun findCardsForAnnounce(announce: Announce): ArrayList<Card> {
        val cards = ArrayList<Card>()
        // A Carre collects every held card of that rank, whatever its colour.
        if (announce.level == AnnounceType.Carre) {
            for (c in playedCards) {
                if (c.rank == announce.rank) cards.add(c)
            }
        } else {
            val rank = ScoredCard.scoring.plainRank(announce.rank)
            // A run is rebuilt downward from its top rank: a Tierce topped by plainRank 5 gives
            // min 3 and max 6, so ranks 3 to 5 are collected. Any level other than Tierce or
            // Cinquante is treated as five cards.
            var min = rank + 1
            min -= when (announce.level) {
                AnnounceType.Tierce -> 3
                AnnounceType.Cinquante -> 4
                else -> 5
            }
            val max = rank + 1
            // At most one card is taken per rank, and a missing rank is skipped.
            for (i in min until max) {
                for (c in playedCards) {
                    if (c.color != announce.color) continue
                    if (ScoredCard.scoring.plainRank(c.rank) == i) {
                        cards.add(c)
                        break
                    }
                }
            }
        }
        return cards
    }

    fun findAnnounces(): ArrayList<Announce> {
        // Seven and Height are never counted, so they cannot form a Carre. colors is indexed by
        // Suit ordinal and sized for four suits.
        val ranks = IntArray(Card.Rank.values().size)
        val colors = IntArray(4)
        for (c in playedCards) {
            if (c.rank != Card.Rank.Seven && c.rank != Card.Rank.Height) ranks[c.rank.ordinal]++
            colors[c.color.ordinal]++
        }
        val announces = ArrayList<Announce>()
        for (i in 0 until ranks.size) {
            if (ranks[i] == 4)
                // A Carre is recorded with Heart as its colour.
                announces.add(Announce(AnnounceType.Carre, Card.Suit.Heart, Card.Rank.values()[i]))
        }
        var index = 0
        for (count in colors) {
            // Only a colour with at least three cards can hold a run.
            if (count >= 3) {
                val sequences = findSequences(Card.Suit.values()[index])
                if (sequences.size > 0) {
                    announces.addAll(sequences)
                }
            }
            ++index
        }
        return announces
    }

    /**
     * Uses the same restart-after-one-swap pass as findSequences, swapping whenever the earlier
     * card isBetter than the later one. The result puts higher tierIndex first and, within a tier,
     * weaker cards before stronger ones.
     */
    fun sortCards(trump: Trump) {
        var sorted = true
        while (sorted == true) {
            sorted = false
            for (i in 0 until playedCards.size) {
                val o1 = max(i - 1, 0)
                if (isBetter(playedCards[o1] as ScoredCard, playedCards[i] as ScoredCard, trump)) {
                    Collections.swap(playedCards, o1, i)
                    sorted = true
                    break
                }
            }
        }
    }

    companion object {

        const val HAND_SIZE = 8

        fun shouldSwap(card1: ScoredCard, card2: ScoredCard, trump: Trump): Boolean = isBetter(card1, card2, trump)

        /**
         * Compares tierIndex first, with the lower index counting as better, and compares
         * strength(trump) only within one tier. Two equal cards are never better than each other.
         */
        fun isBetter(card1: ScoredCard, card2: ScoredCard, trump: Trump): Boolean {
            val tierIndex1 = card1.tierIndex()
            val tierIndex2 = card2.tierIndex()
            val s1 = card1.strength(trump)
            val s2 = card2.strength(trump)
            return if (tierIndex1 == tierIndex2) {
                s1 > s2
            }
            else {
                tierIndex1 < tierIndex2
            }
        }
    }
}
