/*
 * Holds the Compose state for one player's seat: the announcement bubble, the trump shown there, a
 * timed reaction, and a progress indicator. setProgress starts a java.util.Timer that runs
 * ProgressTimerTask every 50 ms, and that task lowers timeRemaining from 1.0 and cancels itself at
 * zero. showAnnouncement builds the bubble text from string resources and the current deal's bid
 * description, and hideMessage clears it after a delay through HideMessageCoroutine. The alias
 * properties at the end return the same state objects, so a write through either name is seen
 * through both.
 */
package gameboard

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.Trump
import com.velteno.ixdaza.R
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tb.Clock
import game.Game
import app.ui.AppViewModel

class GamePlayerViewModel : ViewModel() {

    //Progress.
    val progressRunning: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Set by showAnnouncement and set back to null by HideMessageCoroutine.
     */
    val announcement: MutableState<String?> = mutableStateOf(null)
    val announceInfo: MutableState<Trump?> = mutableStateOf(null)
    val statusText: MutableState<String?> = mutableStateOf(null)
    val cardScale: MutableState<Float> = mutableStateOf(1.0f)
    /**
     * Shared with ProgressTimerTask, which cancels it and sets this to null when time runs out;
     * setProgress cancels any earlier task before replacing it.
     */
    var timerTask: TimerTask? = null

    val hintText: MutableState<String?> = mutableStateOf(null)
    //Progress.
    val timeRemaining: MutableState<Double> = mutableStateOf(1.0)
    /**
     * Kept so that a later showReaction can cancel the pending clear before it erases the newer
     * text.
     */
    private var reactionJob: Job? = null
    /**
     * Start time of the current progress run, taken from the timerValue given to setProgress;
     * before any run it is the construction time.
     */
    var totalTime: Double = Clock.now()
        private set
    val reactionText: MutableState<String?> = mutableStateOf(null)

    /**
     * Suit codes 0 to 5 map to club, diamond, spade, heart, no trump, all trump; anything else yields -1.
     */
    fun getSuitIconId(suit: Int, context: Context): Int {
        val resIdOrNull = when (suit) {
            0 -> R.drawable.ic_club
            1 -> R.drawable.ic_diamond
            2 -> R.drawable.ic_spade
            3 -> R.drawable.ic_heart
            4 -> R.drawable.ic_sa
            5 -> R.drawable.ic_ta
            else -> 0
        }
        // An unknown code gives 0, turned into -1 here.
        return if (resIdOrNull == 0) {
            -1
        } else {
            resIdOrNull
        }
    }

    fun hideMessage(durationMillis: Long) {
        viewModelScope.launch {
            HideMessageCoroutine(durationMillis, this@GamePlayerViewModel)()
        }
    }

    /**
     * Does nothing while progress is disabled in settings. A start only schedules a countdown when
     * commandId is not 0; with 0 the indicator is shown full and does not move. The timer's first
     * tick comes 50 ms after the start.
     */
    fun setProgress(running: Boolean, commandId: Int, timerValue: Double = Clock.now()) {
        if(Game.instance.settings.progressEnabled) {
            if (running) {
                timerTask?.let {
                    it.cancel()
                    timerTask = null
                }
                timeRemaining.value = 1.0
                totalTime = timerValue
                if (commandId != 0) {
                    val timer = Timer("PROGRESS_TIMER", false)
                    val timerVariable = ProgressTimerTask(timerValue, this)
                    timer.schedule(timerVariable, 50, 50)
                    timerTask = timerVariable
                }
                progressRunning.value = true
            } else {
                timerTask?.let {
                    it.cancel()
                    timerTask = null
                }
                // Progress finished.
                progressRunning.value = false
            }
        }
    }

    fun showReaction(s: String) {
        // Cancelling first stops the earlier job's delayed null from clearing this new text early.
        reactionJob?.cancel()
        reactionJob = null
        reactionText.value = s

        // Clear the reaction after a delay.
        reactionJob = viewModelScope.launch {
            // Each reaction stays visible for 3 seconds unless another replaces it.
            delay(3000)
            reactionText.value = null
        }
    }

    /**
     * Values -3, -2, -1 are surcoinche, ixdaza and pass; 0 to 5 are bids prefixed by the bid
     * description.
     */
    fun showAnnouncement(value: Int, bid: Int) {
        var str : String
        when(value) {
            -3 -> {
                str = AppViewModel.instance.context.getString(R.string.SURCOINCHE).lowercase(
                    Locale.ROOT
                )
                // Lowercases then capitalises the first letter, so "IXDAZA" becomes "Ixdaza".
                if (str.isNotEmpty()) {
                    str = str[0].toString().uppercase(
                        Locale.ROOT
                    ) + str.substring(1)
                }
                announcement.value = str
            }
            -2 -> {
                str = AppViewModel.instance.context.getString(R.string.IXDAZA).lowercase(
                    Locale.ROOT
                )
                // An empty resource string is left as it is, because str[0] would throw on it.
                if (str.isNotEmpty()) {
                    str = str[0].toString().uppercase(
                        Locale.ROOT
                    ) + str.substring(1)
                }
                announcement.value = str
            }
            -1 -> {
                str = AppViewModel.instance.context.getString(R.string.PASS)
                announcement.value = str
            }
            else -> {
                // A value outside 0 to 5 gives an empty suit part, so the text becomes the bid
                // description followed by a space.
                str = when (value) {
                    0 -> AppViewModel.instance.context.getString(R.string.TAKE_CLUB)
                    1 -> AppViewModel.instance.context.getString(R.string.TAKE_DIAMOND)
                    2 -> AppViewModel.instance.context.getString(R.string.TAKE_SPADE)
                    3 -> AppViewModel.instance.context.getString(R.string.TAKE_HEART)
                    4 -> AppViewModel.instance.context.getString(R.string.SA)
                    5 -> AppViewModel.instance.context.getString(R.string.TA)
                    else -> ""
                }

                // The cast throws ClassCastException if the current deal is not a GameDeal.
                val score = (Game.instance.currentDeal as GameDeal).describeBid(bid)
                str = "$score $str"
                announcement.value = str
            }
        }
    }

    // The names the seat view and the engine read these states by.
    val alpha: MutableState<Float> get() = cardScale
    val isThinking: MutableState<Boolean> get() = progressRunning
    val progress: MutableState<Double> get() = timeRemaining
    val bubbleText: MutableState<String?> get() = announcement
    val emoteName: MutableState<String?> get() = reactionText
    val trump: MutableState<Trump?> get() = announceInfo

    /**
     * Delegates to getSuitIconId, passing context through unchanged.
     */
    fun announceIcon(suit: Int, context: Context): Int = getSuitIconId(suit, context)

    /** The seat's turn is over (running false) or starts again. */
    fun updateStatus(running: Boolean, position: Int) = setProgress(running, position)

    /** The trump shown at the bidder's seat, cleared when the round ends. */
    fun endRound(): MutableState<Trump?> = announceInfo
}
