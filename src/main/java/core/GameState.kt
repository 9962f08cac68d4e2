package core

/**
 * A saved local game.
 */
interface GameState {
    var hasCurrentGame: Boolean
    var seed: Long
    var gameType: String
    /**
     * Draws taken from seed; a restore reseeds and skips that many.
     */
    var nbRandomAsked: Int
    fun saveGame()
    fun clearSavedGame()
}
