package engine

import android.os.Handler
import android.os.Looper
import card.BoardState
import com.velteno.common.network.model.Player
import game.Game
import ixdaza.game.Card
import ixdaza.game.Hand
import ixdaza.game.TablePlayer
import ixdaza.game.PlayerType
import tb.Clock

/**
 * One game at the table: the seats and their hands, the state machine and its action queue (an
 * action waits until a state accepts it), the state timeout and the online seat mapping (local
 * seat 0 is this device).
 */
abstract class Deal {
    var players: ArrayList<TablePlayer> = arrayListOf()
    var hands: ArrayList<Hand> = arrayListOf()
    var dealer: Int = 0
    var currentPlayer: Int = 0
    /**
     * Seat count; the online seat mapping below assumes four seats whatever this holds.
     */
    var seats: Int = 4
    /** Number of the next outgoing message. */
    var turnIndex: Int = 1
    val stateMachine = StateMachine(this)
    var phase: Phase = Phase.None
    var started: Boolean = false
    var gameId: String? = null
    var serverPlayers: ArrayList<Player> = arrayListOf()
    lateinit var myself: Player
    var master: String = ""
    var isMaster: Boolean = false
    var myIndex: Int = 0
    /** Another person sits with this device: set when one takes a seat. */
    var multiplayer: Boolean = false
    var dealt: Boolean = false
    /** Game over: set from the round scoring. */
    var roundPoints: Boolean = false
    /** Rounds played. */
    var turnCount: Int = 0
    /** Deadline of the state timer, in Clock milliseconds. */
    var timeout: Double = 0.0
    /** Replaying history: no delays and no animations. */
    var fastMode: Boolean = false
    val currentTrick = Trick()
    var result: Int = 0

    private val queue = ArrayList<GameAction>()
    private var processing = false
    /**
     * Main-looper handler: the state timer, the end-of-time sound and the delayed AI moves all run
     * on the main thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var timerTask: Runnable? = null
    private var endTimerTask: Runnable? = null
    /** The end of seat 0's time is heard for this long, in milliseconds. */
    private val endTimerWarning = 5000.0
    private var dealStage = 1
    private var nextSeats: ArrayList<Int> = arrayListOf()
    /**
     * The delay granted with the next outgoing message; it goes back to defaultDelay after each
     * send.
     */
    private var nextDelayMs: Double = defaultDelay
    private var turnEnded = false

    val playerCount: Int get() = seats
    /** A DealReady is waiting for the deal state. */
    val isDealPending: Boolean get() = queue.any { it.type == ActionType.DealReady }
    val handArray: ArrayList<Hand> get() = hands
    val dealerIndex: Int get() = dealer
    val dealerPosition: Int get() = dealer
    var currentIndex: Int
        get() = currentPlayer
        set(value) { currentPlayer = value }
    /** An online game, with people or AI players: its rounds wait for every person, its end is sent. */
    val isMultiplayer: Boolean get() = started
    val roundStarted: Boolean get() = started
    /** Online, the master's device plays for the AI seats (not while replaying their moves). */
    val isTrickDone: Boolean get() = isMaster && !fastMode
    /**
     * The JvmName keeps this getter from clashing with fun isRoundOver() on the JVM.
     */
    val isRoundOver: Boolean @JvmName("roundOver") get() = roundPoints
    val isDealComplete: Boolean get() = false
    val isWaitingForPlayers: Boolean get() = true
    val humanSeats: List<Int> get() = players.filter { it.type == PlayerType.Human }.map { it.position }

    fun players(): ArrayList<TablePlayer> = players
    fun playerCount(): Int = seats
    fun currentPlayerIndex(): Int = currentPlayer
    fun setCurrentPlayerIndex(index: Int) {
        currentPlayer = index
    }
    /** The seat to act. */
    fun turnIndex(): Int = currentPlayer
    /**
     * i counts the human seats in seat order; an i beyond their number throws.
     */
    fun getHumanSeat(i: Int): Int = humanSeats[i]
    fun stage(): Int = dealStage
    fun setStage(stage: Int) {
        dealStage = stage
    }

    fun isRoundOver(): Boolean = roundPoints
    fun isRoundFinished(): Boolean = roundPoints
    fun isFastMode(): Boolean = fastMode
    fun isInstant(): Boolean = fastMode
    fun skipsAnimations(): Boolean = fastMode
    fun isAutomatic(): Boolean = fastMode
    /** This device acts for the AI seats. */
    fun isOpen(): Boolean = !roundStarted || isTrickDone
    fun isDone(): Boolean = isOpen()
    /** This device posts the first "next" of the game. */
    fun announcePoints(): Boolean = started && isMaster

    /**
     * Local seat 0 is this device's server index: with myIndex 2, local 0 is server 2 and local 3
     * is server 1.
     */
    fun localToServer(i: Int): Int = (i + myIndex) % 4
    /**
     * The + 4 keeps the value non-negative: with myIndex 2, server 1 gives (1 - 2 + 4) % 4 = 3.
     */
    fun serverToLocal(i: Int): Int = (i - myIndex + 4) % 4

    fun pickStartPlayer(): Int = currentPlayer

    open fun hasPriority(index: Int): Boolean = false
    open fun getRulesetName(tournament: Boolean): String = ""
    open fun startRound() {}
    open fun requestDealReady() {}
    open fun sendReady() {}
    open fun copyGame(): Deal = this
    open fun startGame(myself: Player, onlinePlayers: ArrayList<Player>, dealer: Int, master: String, gameId: String) {}
    open fun loadState(state: core.GameState?) {}
    open fun playableCards(): ArrayList<Card> = arrayListOf()
    open fun dealCards() {}
    open fun finishRound() {}
    open fun resetPlays() {}
    open fun scheduleStart() {}
    open fun closeAcceptingPlays() {}
    open fun endDeal() {}

    /** The cards wait for the game screen's board to show them. */
    var distributionPending: Boolean = false

    /**
     * Starts the deal's cards towards the seats; the board answers with requestDealReady. A game
     * is started before its screen is shown, so the board may only come later (Game.attachBoard).
     */
    fun distributeCards() {
        // Replaying skips the deal animation and leaves distributionPending as it was.
        if (fastMode) return
        val board = Game.instance.boardViewModel
        // Pending only while no board is attached; attachBoard calls this again once one is.
        distributionPending = board == null
        if (board == null) return
        // One board card per dealt card: seat 0's on its side while dealing, seat s on Player s.
        val states = ArrayList<BoardState>()
        for ((seat, hand) in hands.withIndex()) {
            // Relies on the TurnPhase order: seat s takes the entry at index s + 2, so seat 1
            // takes the fourth.
            val phase = if (seat == 0) BoardState.TurnPhase.CurrentPlayer else BoardState.TurnPhase.values()[seat + 2]
            hand.cards.forEachIndexed { i, c -> states.add(BoardState(i, BoardState.Player(), phase, c)) }
        }
        board.onCardsSet(states)
        board.compute()
        app.core.SoundPlayer.instance.playStart()
    }

    // -- Actions --

    /**
     * A local move: played here and, online, sent to the server; an AI seat's only by the device
     * that plays the AI seats, and nothing while the server's history is replayed.
     */
    open fun sendEvent(event: GameAction) {
        // Sent only online, not while replaying, and only for seat 0 or when this device plays the
        // AI seats.
        if (started && !fastMode && (event.player == 0 || isOpen())) performSendEvent(event, nextOrder(nextSeats), nextDelayMs)
        // The next seats and delay go with one message only; they are reset whether or not it was
        // sent.
        nextSeats = arrayListOf()
        nextDelayMs = defaultDelay
        // Every local move is also queued here, whether it was sent or not.
        receiveAction(event)
    }

    open fun performSendEvent(event: GameAction, next: ArrayList<Int>, delay: Double) {
        // Numbers the message and advances the counter: with turnIndex 1, this event takes 1 and
        // the next one gets 2.
        event.index = turnIndex
        turnIndex += 1
    }

    /** Submits an action of this device: a seat's move also goes to the other clients. */
    fun enqueueAction(action: GameAction) {
        when (action.type) {
            // DealReady and PlayDone stay on this device.
            ActionType.Play, ActionType.Ready, ActionType.Take, ActionType.Announce -> sendEvent(action)
            else -> receiveAction(action)
        }
    }

    /** Queues an action to play here only (another client's move relayed by the server). */
    fun receiveAction(action: GameAction) {
        queue.add(action)
        processQueue()
    }

    fun dispatch(action: GameAction) = enqueueAction(action)
    fun dispatchAction(action: GameAction) = enqueueAction(action)
    fun applyAction(action: GameAction) = sendEvent(action)

    /** Runs the queued actions the current state accepts, oldest first. */
    fun processQueue() {
        // Re-entry guard: a state's handler or setState may call back in here, and the running
        // loop picks up whatever they queue.
        if (processing) return
        processing = true
        try {
            while (true) {
                val state = stateMachine.current ?: break
                // The oldest accepted action runs first; actions the state refuses stay queued, in
                // order, for a later state.
                val action = queue.firstOrNull { state.accepts(it) } ?: break
                queue.remove(action)
                state.executeEvent(action)
            }
        } finally {
            // Reset even if a state throws; otherwise the queue would never run again.
            processing = false
        }
    }

    fun clearActions() {
        queue.clear()
    }

    /** A seat changed hands: the current state may act for it again. */
    fun playerChanged(event: GameAction) {
        stateMachine.current?.onEventReceived(event)
    }

    /** Lets the AI of the waited seats act, after a short pause unless replaying. */
    fun playAutomatically(state: GameState, delayed: Boolean) {
        // The state is captured now, so a delayed call does nothing once the machine has moved on
        // from it.
        val act = {
            if (stateMachine.current === state) {
                for (seat in state.activePlayers) {
                    (players[seat] as? app.ixdaza.multiplayer.GamePlayer)?.actForAi(state)
                }
            }
        }
        if (!delayed || fastMode) act() else handler.postDelayed(act, app.prefs.scaledDelay(0.6))
    }

    // -- Timer --

    /**
     * Arms seat 0's timer: the current state's timeout hook runs after ms, and its last seconds
     * are heard. An online game times its players out (its progress bars show the time left); a
     * local game only with the "pass automatically" option, else it waits.
     */
    fun startTimer(ms: Double) {
        stopTimer()
        // The deadline is recorded even when no timer is armed below.
        timeout = Clock.now() + ms
        if (!started && !app.prefs.GameSettings.getInstance().isAutoPlay()) return
        val state = stateMachine.current
        val task = Runnable {
            timerTask = null
            // The hook runs only if the state captured when the timer was armed is still current.
            if (state != null && stateMachine.current === state) state.onTimeout()
        }
        timerTask = task
        handler.postDelayed(task, ms.toLong())
        val warning = Runnable { app.core.SoundPlayer.instance.playEndTimer() }
        endTimerTask = warning
        // The warning sounds 5 s before the end, or at once when less is left: 10000 ms sounds at
        // 5000, 3000 ms at 0.
        handler.postDelayed(warning, (ms - endTimerWarning).toLong().coerceAtLeast(0))
    }

    fun stopTimer() {
        timerTask?.let { handler.removeCallbacks(it) }
        timerTask = null
        endTimerTask?.let { handler.removeCallbacks(it) }
        endTimerTask = null
        // Also stops the end-of-time sound if it has started.
        app.core.SoundPlayer.instance.stopEndTimer()
    }

    /** Seat 0's play turn: the timer runs for the delay the server granted. */
    fun waitNext() {
        startTimer(nextDelay())
    }

    /**
     * A local game always gives defaultDelay (10000 ms).
     */
    fun nextDelay(): Double = if (started) nextDelayMs else defaultDelay

    fun setTurnEnded(ended: Boolean) {
        turnEnded = ended
        if (ended) stopTimer()
    }

    /** Seats expected to act after the next outgoing message, and their delay. */
    fun startBidTimer(seats: ArrayList<Int>, ms: Double) {
        // Held until the next sendEvent, which sends them in server order and then resets them.
        nextSeats = seats
        nextDelayMs = ms
    }

    fun requestBid(seats: ArrayList<Int>, ms: Double) = startBidTimer(seats, ms)

    /** Seats in server order, for the "next" field. */
    fun nextOrder(activePlayers: ArrayList<Int>): ArrayList<Int> = ArrayList(activePlayers.map { localToServer(it) })

    /** The cards on the table. */
    class Trick {
        val cards = ArrayList<Card>()
        fun finish() {
            cards.clear()
        }
    }
}
