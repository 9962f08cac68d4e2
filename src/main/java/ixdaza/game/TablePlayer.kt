/*
 * Each seat starts with an empty hand; onTrickPlayed does nothing unless overridden.
 */
package ixdaza.game

/**
 * A seat at the table.
 */
open class TablePlayer(var position: Int, var name: String, var score: Int, var type: PlayerType) {
    var hand: Hand = app.ixdaza.multiplayer.Hand()

    open fun onTrickPlayed(player: TablePlayer, cards: ArrayList<Card>) {}
}
