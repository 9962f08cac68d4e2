/*
 * Extends the game's Card with point values and trick strength for each trump setting. The
 * companion holds rank tables for plain, trump and belote order, plus suit counting and trick
 * totals. The instance methods pass the card's own rank and suit into those tables. Several
 * methods are alternate names that forward to one implementation.
 */
package app.ixdaza.multiplayer

import ixdaza.game.Card
import ixdaza.game.Card.Rank
import ixdaza.game.Card.Suit

class ScoredCard : Card {

    /**
     * Every card built through this constructor is set to deck 0.
     */
    constructor(color: Suit, value: Rank) : super(color, value) {
        deckIndex = 0
    }

    // Scoring and strength helpers for cards
    companion object CardScoring {

        /**
         * Returns the companion object itself.
         */
        val scoring: CardScoring get() = this

        fun countColor(cards: ArrayList<Card>, color: Suit): Int = getNumberOfSuit(cards, color)

        /**
         * The out projection accepts lists of any Card subtype, such as ScoredCard, which
         * countColor's ArrayList<Card> parameter would reject.
         */
        fun countSuit(cards: ArrayList<out Card>, color: Suit): Int = cards.count { it.suit == color }

        fun plainRank(value: Rank): Int = getNormalStrengthValue(value)

        fun trumpPower(value: Rank, trump: Boolean): Int = getTrumpStrengthValue(value, trump)

        fun beloteOrder(value: Rank): Int = getBeloteStrengthValue(value)

        /**
         * Sums getPointValue over the cards; for example, a trump Jack (20) plus a non-trump One
         * (11) gives 31.
         */
        fun totalPoints(cards: ArrayList<ScoredCard>, trump: Trump): Int = getTotalCardPoints(cards, trump)

        fun trickScore(cards: ArrayList<ScoredCard>, trump: Trump): Int = getTotalCardPoints(cards, trump)

        fun getTotalCardPoints(cards: ArrayList<ScoredCard>, trump: Trump): Int {
            return cards.sumOf { it.getPointValue(trump) }
        }

        fun getNumberOfSuit(cards: ArrayList<Card>, color: Suit): Int {
            return cards.count { it.suit == color }
        }

        /**
         * One ranks highest at 7 and Height lowest at 1; every other rank, Seven included, gets 0.
         */
        fun getNormalStrengthValue(value: Rank): Int {
            return when (value) {
                Rank.One    -> 7
                Rank.King   -> 6
                Rank.Queen  -> 5
                Rank.Jack   -> 4
                Rank.Ten    -> 3
                Rank.Nine   -> 2
                Rank.Height -> 1
                else        -> 0
            }
        }

        /**
         * Trump order is Jack, Nine, One, Ten, King, Queen, Height (7 down to 1); plain order is
         * One, Ten, King, Queen, Jack, Nine, Height; any other rank gets 0.
         */
        fun getTrumpStrengthValue(value: Rank, trump: Boolean): Int {
            if (trump) {
                return when (value) {
                    Rank.One    -> 5
                    Rank.Ten    -> 4
                    Rank.Jack   -> 7
                    Rank.King   -> 3
                    Rank.Queen  -> 2
                    Rank.Nine   -> 6
                    Rank.Height -> 1
                    else        -> 0
                }
            }
            return when (value) {
                Rank.King   -> 5
                Rank.One    -> 7
                Rank.Queen  -> 4
                Rank.Jack   -> 3
                Rank.Ten    -> 6
                Rank.Nine   -> 2
                Rank.Height -> 1
                else        -> 0
            }
        }

        /**
         * Same order as getNormalStrengthValue, except that Seven gets 0 and any rank outside the
         * table gets -1, placing it below Seven.
         */
        fun getBeloteStrengthValue(value: Rank): Int {
            return when (value) {
                Rank.King   -> 6
                Rank.One    -> 7
                Rank.Queen  -> 5
                Rank.Jack   -> 4
                Rank.Ten    -> 3
                Rank.Nine   -> 2
                Rank.Height -> 1
                Rank.Seven  -> 0
                else        -> -1
            }
        }
    }

    // Sort key: grouped by suit, the ace first within a suit
    override fun getSortKey(): Int {
        // Other ranks get rank count minus ordinal, so a higher ordinal yields a smaller key; One
        // is forced to 0 so it sorts first in its suit.
        var value: Int = Rank.values().size - rank.ordinal
        if (rank == Rank.One) value = 0
        // Each suit block spans (rank count - 6) = 8 keys, one for each rank of the 32-card deck
        // (values 0 to 7), so every card has its own key.
        val suitOffset: Int = suit.ordinal * (Rank.values().size - 6)
        return (value + suitOffset)
    }

    // Fixed order of the suits: Diamond, Spade, Heart, then the others
    fun getSuitOrder(): Int {
        if (suit == Suit.Heart) return 2
        if (suit == Suit.Spade) return 1
        if (suit == Suit.Diamond) return 0
        return 3
    }

    /**
     * ToutAtout and SansAtout use their own tables for every suit; any other trump uses the plain
     * values, and in the trump suit Jack rises to 20 and Nine to 14.
     */
    fun getPointValue(trump: Trump): Int {
        if (trump == Trump.ToutAtout) {
            return when (rank) {
                Rank.One   -> 6
                Rank.Ten   -> 5
                Rank.King  -> 3
                Rank.Queen -> 1
                Rank.Jack  -> 14
                Rank.Nine  -> 9
                else       -> 0
            }
        }
        if (trump == Trump.SansAtout) {
            return when (rank) {
                Rank.One   -> 19
                Rank.Ten   -> 10
                Rank.King  -> 4
                Rank.Queen -> 3
                Rank.Jack  -> 2
                else       -> 0
            }
        }
        var mult: Int = 0
        if (rank == Rank.Nine) mult = 0
        if (rank == Rank.Jack) mult = 2
        if (rank == Rank.Queen) mult = 3
        if (rank == Rank.King) mult = 4
        if (rank == Rank.Ten) mult = 10
        if (rank == Rank.One) mult = 11
        if (suit == trump.trumpSuit()) {
            if (rank == Rank.Nine) mult = 14
            if (rank == Rank.Jack) mult = 20
        }
        return mult
    }

    fun strength(trump: Trump): Int = getStrengthByOrder(trump)

    fun pointValue(trump: Trump): Int = getPointValue(trump)

    fun points(trump: Trump): Int = getPointValue(trump)

    fun tierIndex(): Int = getSuitOrder()

    /**
     * The card's suit, passed through trump.isTrump, decides whether the trump order or the plain
     * order of getTrumpStrengthValue applies.
     */
    fun getStrengthByOrder(trump: Trump): Int {
        return getTrumpStrengthValue(rank, trump.isTrump(suit))
    }
}
