/*
 * Lists the contract kinds: four suit trumps, SansAtout and ToutAtout.
 */
package app.ixdaza.multiplayer

import ixdaza.game.Card.Suit

enum class Trump {
    Club,
    Diamond,
    Spade,
    Heart,
    SansAtout,
    ToutAtout;

    val trump: Boolean
        get() = this != ToutAtout && this != SansAtout

    fun asSuit(): Suit? {
        // Maps to Suit by position, so Club pairs with Suit ordinal 0 and Heart with ordinal 3;
        // beyond the number of suits it returns null.
        return if (ordinal < Suit.values().size) Suit.values()[ordinal] else null
    }

    fun ofColor(color: Suit): Boolean {
        return if (this == ToutAtout || this == SansAtout)
            false
        else
            color.ordinal == ordinal
    }

    /**
     * These wrappers return the same answer as the method each one calls.
     */
    fun isTrump(color: Suit): Boolean = usable(color)

    fun allowsSuit(color: Suit): Boolean = usable(color)

    fun countsBelote(color: Suit): Boolean = usable(color)

    fun matchesSuit(color: Suit): Boolean = ofColor(color)

    fun isSuitTrump(): Boolean = trump

    fun trumpSuit(): Suit? = asSuit()

    fun toSuit(): Suit? = asSuit()

    fun suit(): Suit? = asSuit()

    fun usable(color: Suit): Boolean {
        // ToutAtout accepts every colour, and any other value compares ordinals.
        return if (this == ToutAtout)
            true
        else
            color.ordinal == ordinal
    }
}
