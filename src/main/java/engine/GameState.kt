package engine

/**
 * A state of the deal's state machine. The machine enters it, hands it the queued actions it
 * accepts, and calls its timeout hook when the deal's timer runs out. The hooks are reached
 * under several names; each default passes on to the next one.
 */
abstract class GameState {
    /**
     * Set by the machine on entry and cleared when another state replaces this one; null means the
     * state is no longer live.
     */
    var machine: StateMachine? = null

    fun stateMachine(): StateMachine? = machine

    open fun stateId(): Int = -1

    open fun describe(): String = sendReady()

    open fun sendReady(): String = "State: " + javaClass.simpleName

    /** Seats whose action the state waits for. */
    open val activePlayers: ArrayList<Int> get() = getPlayerIds()

    open fun getPlayerIds(): ArrayList<Int> = copyPendingPlayers()

    open fun copyPendingPlayers(): ArrayList<Int> = arrayListOf()

    /** Time a seat is given, in milliseconds. */
    open val timeout: Double get() = defaultDelay

    /**
     * copyGame runs before onEnter; overriding enter without calling super skips both.
     */
    open fun enter() {
        copyGame()
        onEnter()
    }

    open fun copyGame() {}

    open fun onEnter() {}

    /** Stops the timer left by the previous state. */
    fun prepare() {
        // setState already stops the deal's timer before entering a state.
        machine?.deal?.stopTimer()
    }

    abstract fun accepts(event: GameAction): Boolean

    open fun executeEvent(event: GameAction) {
        onPlayerReady(event)
    }

    open fun onPlayerReady(event: GameAction) {}

    /** A seat changed hands (a player left or came back). */
    open fun onEventReceived(event: GameAction) {
        onEvent(event)
    }

    open fun onEvent(event: GameAction) {
        onPlayerChanged(event)
    }

    open fun onPlayerChanged(event: GameAction) {}

    open fun onTimeout() {
        autoPlay()
    }

    open fun autoPlay() {}

    /** Runs the queued actions this state accepts. */
    fun checkCompletion() {
        // May run other actions, and even change state, before returning, since an accepted action
        // can make a transition.
        machine?.deal?.processQueue()
    }

    fun finishTurn() = checkCompletion()

    fun proceed() = checkCompletion()

    /** Lets the AI of the waited seats act. */
    fun playAutomatically(delayed: Boolean) {
        machine?.deal?.playAutomatically(this, delayed)
    }

    fun requestPlay(delayed: Boolean) = playAutomatically(delayed)
}
