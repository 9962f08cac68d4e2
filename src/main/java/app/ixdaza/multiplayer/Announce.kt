/*
 * An Announce is a declared combination held by a player, described by a level, a suit and a rank.
 * It scores itself against a trump, ranks itself against another announce, shows a localized label
 * and packs into a single integer key for transfer. compareTo drives the ranking using getScore,
 * priority and the shared ScoredCard.scoring tables, and fromKey rebuilds an instance from a value
 * produced by toKey.
 */
package app.ixdaza.multiplayer

import app.ui.AppViewModel
import com.velteno.ixdaza.R
import ixdaza.game.Card

/**
 * The property initializers are placeholders that init overwrites with the constructor arguments,
 * and the private setters leave the three values fixed once built.
 */
class Announce(value: AnnounceLevel, color: Card.Suit, cardValue: Card.Rank) {
    var level = AnnounceLevel.Tierce
        private set
    var color = Card.Suit.Heart
        private set
    var rank = Card.Rank.Joker
        private set

    init {
        level = value
        this.color = color
        rank = cardValue
    }

    /**
     * Returns 1 when this announce ranks higher, -1 when lower and 0 only for a same-level,
     * non-Carre tie that no trump choice settles; a null opponent always loses.
     */
    fun compareTo(announce: Announce?, trump: Trump): Int {
        if (announce != null) {
            if (level == announce.level) {
                // Two Carre announces compare by their points first, so under a suit trump a Carre
                // of Jacks (200) beats a Carre of Nines (150); equal points fall back to
                // trumpPower, and a tie there still returns -1.
                if (level == AnnounceLevel.Carre) {
                    val th = getScore(trump)
                    val oh = announce.getScore(trump)
                    if (th > oh) return 1
                    if (oh > th) return -1
                    val ts = ScoredCard.scoring.trumpPower(rank, false)
                    val os = ScoredCard.scoring.trumpPower(announce.rank, false)
                    return if (ts > os) 1 else -1
                }
                // Same-level non-Carre announces compare their ranks by beloteOrder; on a rank tie
                // the one whose suit is the trump wins, otherwise they are equal.
                val ts = ScoredCard.scoring.beloteOrder(rank)
                val os = ScoredCard.scoring.beloteOrder(announce.rank)
                if (ts > os) return 1
                if (ts == os) {
                    if (trump.isSuitTrump() && trump.matchesSuit(color)) {
                        return 1
                    }
                    if (trump.isSuitTrump() && trump.matchesSuit(announce.color)) {
                        return -1
                    }
                    return 0
                }
                return -1
            } else {
                // Levels differ here, and since priority gives each level its own value, this
                // branch never returns 0.
                return if (priority > announce.priority) 1 else -1
            }
        }
        return 1
    }

    /**
     * These four members only forward to compareTo, getScore, label and toKey.
     */
    fun compareWith(announce: Announce?, trump: Trump): Int = compareTo(announce, trump)

    fun points(trump: Trump): Int = getScore(trump)

    fun text(): String = label

    fun value(): Int = toKey()

    /**
     * Reads the string from the application held by AppViewModel.instance, so that instance must
     * be set before label or text() is used.
     */
    val label: String
        get() = when (level) {
            AnnounceLevel.Cent -> AppViewModel.instance.application.getString(R.string.ANNOUNCE_CENT)
            AnnounceLevel.Cinquante -> AppViewModel.instance.application.getString(R.string.ANNOUNCE_CINQUANTE)
            AnnounceLevel.Tierce -> AppViewModel.instance.application.getString(R.string.ANNOUNCE_TIERCE)
            AnnounceLevel.Carre -> AppViewModel.instance.application.getString(R.string.ANNOUNCE_CARRE)
        }

    /**
     * Carre ranks above every other level even though it comes last in AnnounceLevel, so priority
     * rather than the enum order decides between levels.
     */
    val priority: Int
        get() = when (level) {
            AnnounceLevel.Cent -> 3
            AnnounceLevel.Cinquante -> 2
            AnnounceLevel.Tierce -> 1
            AnnounceLevel.Carre -> 4
        }

    /**
     * Tierce, Cinquante and Cent have fixed values of 20, 50 and 100. A Carre's value depends on
     * its rank and on whether the trump is SansAtout, and ranks not handled below fall through to
     * 0.
     */
    fun getScore(trump: Trump): Int {
        if (level == AnnounceLevel.Carre) {
            if (rank == Card.Rank.Height || rank == Card.Rank.Seven) return 0
            if (rank == Card.Rank.Queen || rank == Card.Rank.King) return 100
            // The Ace and Ten swap roles with the Jack and Nine under SansAtout: a Carre of Jacks
            // scores 200 with a suit trump but only 100 under SansAtout, where a Carre of Aces
            // takes the 200.
            if ((trump != Trump.SansAtout && (rank == Card.Rank.One || rank == Card.Rank.Ten)) || (trump == Trump.SansAtout && (rank == Card.Rank.Jack || rank == Card.Rank.Nine))) {
                return 100
            }
            if ((trump != Trump.SansAtout && rank == Card.Rank.Nine) || (trump == Trump.SansAtout && rank == Card.Rank.Ten)) {
                return 150
            }
            if ((trump != Trump.SansAtout && rank == Card.Rank.Jack) || (trump == Trump.SansAtout && rank == Card.Rank.One)) {
                return 200
            }
        }
        if (level == AnnounceLevel.Tierce) {
            return 20
        }
        if (level == AnnounceLevel.Cinquante) {
            return 50
        }
        if (level == AnnounceLevel.Cent) {
            return 100
        }
        return 0
    }

    /**
     * Packs the values by place value: level Cent (ordinal 2), a suit with ordinal 1 and a rank
     * with ordinal 5 give 2000 + 100 + 5 = 2105. Decoding stays exact only while the rank ordinal
     * is below 100 and the suit ordinal below 10.
     */
    fun toKey(): Int {
        return rank.ordinal + color.ordinal * 100 + level.ordinal * 1000
    }

    companion object {
        fun fromValue(integer: Int): Announce = fromKey(integer)

        /**
         * Reverses toKey: 2105 gives level index 2, remainder 105, suit index 1 and rank index 5.
         */
        fun fromKey(integer: Int): Announce {
            val lIdx = integer / 1000
            val lRem = integer - lIdx * 1000
            val cIdx = lRem / 100
            val vIdx = lRem - cIdx * 100
            // An index outside an enum's range falls back to Tierce, Heart or One rather than
            // throwing.
            return Announce(
                AnnounceLevel.entries.getOrNull(lIdx) ?: AnnounceLevel.Tierce,
                Card.Suit.entries.getOrNull(cIdx) ?: Card.Suit.Heart,
                Card.Rank.entries.getOrNull(vIdx) ?: Card.Rank.One
            )
        }
    }
}
