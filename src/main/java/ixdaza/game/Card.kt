package ixdaza.game

/**
 * A playing card. Two cards are equal when suit and rank match; the id is suit*100 + rank ordinal.
 */
open class Card(suit: Suit, rank: Rank) {

    /**
     * The order of these enums fixes every cardIndex, id and sort key, so reordering them changes
     * all of those values.
     */
    enum class Suit { Club, Diamond, Spade, Heart }

    enum class Rank { Joker, One, Two, Three, Four, Five, Six, Seven, Height, Nine, Ten, Jack, Queen, King }

    val suit: Suit = suit
    val rank: Rank = rank
    var deckIndex: Int = 0

    val color: Suit get() = suit
    /**
     * Every rank ordinal is below 100, so ids never collide. Spade (ordinal 2) with Ten (ordinal
     * 10) gives 210.
     */
    val cardIndex: Int get() = suit.ordinal * 100 + rank.ordinal
    val id: Int get() = cardIndex

    fun suit(): Suit = suit
    fun rank(): Rank = rank
    fun cardId(): Int = cardIndex

    fun setBelote(value: Int) {
        deckIndex = value
    }

    open fun getSortKey(): Int = cardIndex

    fun label(): String = "$rank of $suit"

    override fun equals(other: Any?): Boolean = other is Card && other.suit == suit && other.rank == rank

    /**
     * Cards that are equal share suit and rank, and therefore cardIndex, so hashCode agrees with
     * equals.
     */
    override fun hashCode(): Int = cardIndex

    override fun toString(): String = label()
}
