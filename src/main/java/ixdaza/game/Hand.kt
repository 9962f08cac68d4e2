package ixdaza.game

/**
 * A hand's cards, plus callbacks for deals, trick changes and actions.
 */
interface Hand {
    fun getHand(): ArrayList<Card>
    fun getPlayedCards(): ArrayList<Card>
    fun onHandDealt(hand: ArrayList<Card>)
    fun onTrickUpdated(trick: ArrayList<Card>)
    fun onAction(team: Player2)
}
