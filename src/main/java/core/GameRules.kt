package core

/**
 * The rules of a game: seats, target, options.
 */
interface GameRules {
    val playerCount: Int
    fun defaultRules(): GameRules
    fun applyFilter(filter: String)
    fun loadFromSettings()
    fun describe(): String
    fun rulesForMode(): GameRules
    fun highScoreRules(): GameRules
    fun filterFor(isPrivate: Boolean): String
    /**
     * defaults() passes on to defaultRules(), so implementations only need to give the latter.
     */
    fun defaults(): GameRules = defaultRules()
}
