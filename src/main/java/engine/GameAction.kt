package engine

import ixdaza.game.Card

/**
 * One move of a seat (local seat index), queued into the deal's state machine. index is the
 * message number on the wire.
 */
class GameAction(val type: ActionType, val player: Int = 0, val cards: ArrayList<Card> = arrayListOf(), val value: Int = 0) {
    /**
     * Set from the turn counter when sent, or from the message's index when received; null for an
     * action that never went on the wire.
     */
    var index: Int? = null

    val actionType: ActionType get() = type
    val playerIndex: Int get() = player
    val color: Int get() = value

    fun type(): ActionType = type
    fun playerIndex(): Int = player
    fun cards(): ArrayList<Card> = cards
    fun value(): Int = value

    fun label(): String = "$type $player $value ${cards.joinToString { it.label() }}"
}
