/*
 * Holds the observable state a Compose UI reads during a card game: game-over, pause, busy,
 * waiting, dialog and hint flags, status text and a log list. It also declares the steps each
 * concrete game must supply: starting games and rounds, picking playable cards, playing a card,
 * animating a trick, passing the turn and ending a round.
 */
package ixdaza.game

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import app.core.Scheduler

abstract class GameViewModel : ViewModel() {

    val gameOver: MutableState<Boolean> = mutableStateOf(false)
    private val roundNumber: MutableState<Int> = mutableStateOf(1)
    val statusText: MutableState<String?> = mutableStateOf(null)
    val paused: MutableState<Boolean> = mutableStateOf(false)
    val scheduler = Scheduler()

    abstract fun startGame()
    abstract fun startRound()
    abstract fun getPlayableCards(lastCards: ArrayList<Card>): ArrayList<Card>
    abstract fun playCard(index: Int)
    abstract fun endRound()
    abstract fun showMessage(message: String)
    abstract fun animateTrick(cards: ArrayList<Card>, trickOwner: Int)
    abstract fun passTurn()

    val busy: MutableState<Boolean> = mutableStateOf(false)
    val waiting: MutableState<Boolean> = mutableStateOf(false)
    val logEntries: SnapshotStateList<String> = mutableStateListOf()
    private val bidding: MutableState<Boolean> = mutableStateOf(false)
    /**
     * The private setter only stops outside code from replacing the state object; its value can
     * still be changed by any caller.
     */
    var showHint: MutableState<Boolean> = mutableStateOf(false)
        private set
    private var score: MutableState<Int> = mutableStateOf(0)
    val dialogOpen: MutableState<Boolean> = mutableStateOf(false)
}
