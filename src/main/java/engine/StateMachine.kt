package engine

/**
 * Holds the deal's current state. A transition happens only from the current state.
 */
class StateMachine(val deal: Deal) {
    var current: GameState? = null
        private set

    /** States entered since the last clear. */
    val states = ArrayList<GameState>()

    fun setState(state: GameState?) {
        // The old state loses its machine, so its later prepare and checkCompletion calls do
        // nothing.
        current?.machine = null
        current = state
        deal.stopTimer()
        if (state == null) return
        states.add(state)
        state.machine = this
        if (debugEnabled) println(state.describe())
        state.enter()
        // Queued actions that the new state accepts run at once.
        deal.processQueue()
    }

    fun transition(from: GameState, to: GameState?) {
        // A state that has already been replaced cannot move the machine.
        if (current !== from) return
        setState(to)
    }
}
