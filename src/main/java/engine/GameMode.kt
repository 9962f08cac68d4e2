package engine

/**
 * Quick is the local game; Multiplayer and Tournament are ranked online games.
 */
enum class GameMode {
    Quick, Multiplayer, Friendly, Tournament;

    /**
     * Friendly is neither local nor ranked.
     */
    val isLocal: Boolean get() = this == Quick
    val hasRanking: Boolean get() = this == Multiplayer || this == Tournament
}
