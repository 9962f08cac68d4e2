package engine

/**
 * What a game action does.
 */
enum class ActionType { DealReady, Ready, Take, Play, PlayDone, Announce }
