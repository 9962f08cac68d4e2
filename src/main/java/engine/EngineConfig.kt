package engine

import app.ixdaza.multiplayer.debugMode

/** Prints the moves of every seat. */
val debugEnabled: Boolean get() = debugMode

/** Time given to a seat to play, in milliseconds. */
const val defaultDelay: Double = 10000.0
