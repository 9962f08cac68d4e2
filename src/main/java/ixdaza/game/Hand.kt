/*
 * Defines a player's hand: it exposes held and played cards and receives deal, trick and action
 * callbacks.
 */
package ixdaza.game

interface Hand {
    fun getHand(): ArrayList<Card>
    val playedCards: ArrayList<Card>
    val cards: ArrayList<Card> get() = playedCards
    fun cards(): ArrayList<Card> = playedCards
    fun onHandDealt(hand: ArrayList<Card>)
    fun onTrickUpdated(trick: ArrayList<Card>)
    fun onAction(player: TablePlayer?)
}
