package ixdaza.game

/**
 * Where the cards of a deal come from.
 */
interface DeckSource {
    fun cardAt(integer: Int): Card
    fun cards(nbJokers: Int): ArrayList<Card>
    /**
     * The shown contract fixes no size or order for the returned hands.
     */
    fun deal(nbPlayers: Int, dealer: Int, nbJokers: Int): ArrayList<Hand>
}
