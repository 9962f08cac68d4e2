package engine

/**
 * PlayerReady: the round is over and the players' "continue" is awaited.
 */
enum class Phase { None, PlayerReady }
