/*
 * Runs the matchmaking waiting screen. It asks the matchmaking API for a game host, connects the
 * game socket to that host with itself as listener, and turns socket events into screen state: a
 * merged player list, a countdown of the estimated wait, and finally a game start or resume
 * followed by navigation to the game screen. A second path, reconnect(), tries to rejoin the last
 * stored host; the resuming and resumed flags decide whether a failure restarts matchmaking or
 * resets and shows an error. The players, visiblePlayers, estimationTask, host and gameId state is
 * shared by the socket callbacks, the timer and the coroutines.
 */
package waiting

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velteno.common.network.model.MatchMakingRequest
import com.velteno.common.network.model.Player
import com.velteno.common.network.model.buildPlayer
import com.velteno.ixdaza.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.network.GameSocket
import app.network.MatchMakingApi
import app.network.GameSocketListener
import app.core.SoundPlayer
import app.core.AnalyticsLogger as Logger
import app.core.RulesHolder
import game.Game
import engine.GameMode
import app.ui.AppViewModel
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class WaitingViewModel : ViewModel(), GameSocketListener {

    /**
     * Collects every player seen since the last reset or clear. Entries are never removed during a
     * merge, so it can hold players who are no longer in the latest server list.
     */
    var players = mutableStateListOf<Player>()
        private set
    /**
     * Rebuilt on every sync so it holds only the players in the latest server list, in that list's
     * order. This is the list handed to the game on start or resume.
     */
    private var visiblePlayers = mutableStateListOf<Player>()
    /**
     * Taken from Game.instance.matchId when matchmaking starts. It is sent in the request, and
     * whether it is null selects which filter is used.
     */
    var gameId : String? = null
        private set
    /**
     * Seconds left in the estimated wait. It keeps decrementing below zero while the timer runs.
     */
    private var countdown = mutableStateOf(0)
    var statusText = mutableStateOf(AppViewModel.instance.context.getString(R.string.CONNECTING_MATCH_MAKING))
        private set
    /**
     * Set once a game has started or resumed. It stops countdown updates and tells the reconnect
     * watchdog that the resume succeeded.
     */
    var resumed = false
    private var resuming = false
    var host: String? = null
    /**
     * At most one countdown timer runs at a time. Every cancel here also nulls the field so that a
     * later "find" can start a new timer.
     */
    var estimationTask : TimerTask? = null
    /**
     * Builds a new list on each read: players minus the entry whose id equals the local player's
     * id. The list is empty when there is no local player.
     */
    val otherPlayers : ArrayList<Player>
        get() {
            val me = AppViewModel.instance.player.value
            var res = ArrayList<Player>()
            me ?: return res
            for (player in players) {
                if (player.id != me.id) {
                    res.add(player)
                }
            }
            return res
        }

    fun isResuming() : Boolean {
        return resuming
    }

    /**
     * Sync players from the backend
     */
    private fun syncPlayers(list : ArrayList<Map<String, Any?>>, reset : Boolean) {
        visiblePlayers.clear()
        if (reset) {
            players.clear()
        }
        // Fetch players safely and merge
        val me = AppViewModel.instance.player.value ?: return
        for (data in list) {
            var found = false
            // The loop does not stop at the first match, so duplicate ids in players each get
            // added to visiblePlayers.
            for (i in 0 until players.size) {
                val player = players[i]
                if (data["id"] as? String == player.id) {
                    found = true
                    player.ai = data["ia"] as? Boolean ?: player.ai
                    visiblePlayers.add(player)
                }
            }
            if (!found) {
                val player = buildPlayer(data)
                // When reset cleared the list, the local player comes back as a new object, so its
                // score is copied onto the local player instance.
                if (player.id == me.id) {
                    me.score = player.score
                }
                players.add(player)
                visiblePlayers.add(player)
            }
        }
    }

    /**
     * Decrements the estimated waiting time and updates the status text
     */
    private fun updateCountdown() {
        if (!resumed) {
            countdown.value--
            if (countdown.value <= 0) {
                // Timer finished, now just connecting
                statusText.value =
                    AppViewModel.instance.context.getString(R.string.CONNECTING)
            } else {
                statusText.value = countdown.value.toString()
            }
        }
    }

    override fun onMessage(message: HashMap<String, Any?>) {
        // A message with no String "event" is dropped. Events other than find, start and resume
        // are ignored.
        when(message["event"] as? String ?: return) {
            "find" -> {
                val list = message["players"] as? ArrayList<Map<String, Any?>> ?: return
                // A "find" message with no players list or no Int timer is ignored entirely.
                val timer = message["timer"] as? Int ?: return

                // Uses reset so that players matches the server list exactly while waiting.
                syncPlayers(list, true)
                if (estimationTask == null) {
                    // Show matchmaking estimated time
                    countdown.value = timer
                    // The timer thread posts each tick to the main looper because statusText and
                    // countdown are Compose state. Later "find" messages do not restart the
                    // countdown or apply their new timer value.
                    estimationTask = Timer("WAIT_ESTIMATION", false).schedule(0, 1000) {
                        Handler(Looper.getMainLooper()).post {
                            updateCountdown()
                        }
                    }
                }

                // Ready to start, disable timer
                if (list.size == 4) {
                    // With a full table of four, the estimate no longer applies, so the countdown
                    // stops and the status stays on CONNECTING.
                    estimationTask?.cancel()
                    estimationTask = null
                    statusText.value = AppViewModel.instance.context.getString(R.string.CONNECTING)
                }
            }
            "start" -> {
                // If we have 4 players
                val list = message["players"] as? ArrayList<Map<String, Any?>>
                if (list != null) {
                    // This merge keeps earlier players, and the size check counts players rather
                    // than visiblePlayers.
                    syncPlayers(list, false)
                    // Should not happen
                    if (players.size != 4) {
                        handleFailure()
                        return
                    }
                }

                // Seed to start the game
                val seed: Long? =
                    (message["seed"] as? Long) ?: (message["seed"] as? Int)?.toLong()
                val master = message["master"] as? String
                // Game match ID
                val id = message["id"] as? String

                // The seed may arrive as a Long or an Int. All three values are required, and any
                // missing one goes through handleFailure.
                if (seed == null || master == null || id == null) {
                    handleFailure()
                    return
                }

                // When starting with no errors, we need to go to the game screen
                viewModelScope.launch {
                    // Wait one second before starting the game
                    delay(1000)

                    // These steps run after the one-second delay inside viewModelScope, so they
                    // are skipped if the ViewModel is cleared first.
                    resumed = true
                    estimationTask?.cancel()
                    estimationTask = null
                    SoundPlayer.instance.pauseAmbient()

                    // Synchronize games params
                    RulesHolder.instance.lastHost = host
                    // The host and its start time in epoch seconds are stored so that reconnect()
                    // can later target the same host.
                    RulesHolder.instance.lastHostStartTime = System.currentTimeMillis() / 1000

                    Game.instance.mode = GameMode.Multiplayer
                    // Receives a copy of visiblePlayers, so later changes to the screen lists do
                    // not reach the game.
                    Game.instance.start(
                        seed,
                        ArrayList(visiblePlayers.toList()),
                        master,
                        id,
                        false,
                        gameId
                    )
                    AppViewModel.instance.navigateTo(AppViewModel.AppScreen.Game)
                }
            }
            "resume" -> {
                // If we have 4 players
                val list = message["players"] as? ArrayList<Map<String, Any?>>
                if (list != null) {
                    syncPlayers(list, false)
                    // Should not happen
                    if (players.size != 4) {
                        // Unlike "start", this branch logs the count mismatch before failing.
                        Logger.instance.error("BUG: start without 4 players ")
                        handleFailure()
                        return
                    }
                }

                // Seed to start the game
                val seed = message["seed"] as? Long ?: (message["seed"] as? Int)?.toLong()
                val master = message["master"] as? String
                // Game match ID
                val id = message["id"] as? String

                if (seed == null || master == null || id == null) {
                    handleFailure()
                    return
                }

                // The history falls back to an empty list when it is absent or not an ArrayList.
                val history = message["history"] as? ArrayList<Any?> ?: arrayListOf()

                // When starting with no errors, we need to go to the game screen
                resumed = true
                // A resume proceeds at once, with no one-second delay as in "start".
                estimationTask?.cancel()
                estimationTask = null
                SoundPlayer.instance.pauseAmbient()

                Game.instance.mode = GameMode.Multiplayer
                Game.instance.resume(
                    seed,
                    ArrayList(visiblePlayers.toList()),
                    master,
                    id,
                    false,
                    gameId,
                    history
                )

                // Apply the server filter when it differs from the local one
                val filter = message["filter"] as? String
                // The server filter is only applied when it differs from the filter the local
                // rules give for the same gameId case.
                if (filter != null && filter != Game.instance.rules.filterFor(gameId != null)) {
                    Game.instance.filters.setFilter(filter)
                }
                AppViewModel.instance.navigateTo(AppViewModel.AppScreen.Game)
            }
        }
    }

    override fun onDisconnect(normalClosure: Boolean) {
        // Only a resume attempt that ends abnormally falls back to fresh matchmaking. Every other
        // disconnect restores default rules, clears the state and shows the connection error.
        if (host != null && resuming && !normalClosure) {
            // Could not resume, start new matchmaking
            host = null
            RulesHolder.instance.lastHost = null
            resuming = false
            reset()
            startMatchMaking()
        } else {
            // Show error
            Game.instance.rules = Game.instance.rules.defaults()
            reset()
            AppViewModel.instance.displaySnackMessage(
                AppViewModel.instance.context.getString(
                    R.string.CONNEXION_ERROR_DESC
                )
            )
        }
    }

    override fun onForeground() {
        // When the app returns while another screen is active, the listener is detached and the
        // socket dropped. On the waiting screen during a resume, the Resume overlay is shown
        // instead.
        if (AppViewModel.instance.scene.value != AppViewModel.AppScreen.Waiting) {
            GameSocket.instance.listener = null
            GameSocket.instance.disconnect()
        } else {
            if (resuming) {
                AppViewModel.instance.overlay.value = AppViewModel.AppScreen.Resume
            }
        }
    }

    /**
     * Leaves host, resuming and resumed untouched, so callers that need them cleared do that
     * themselves.
     */
    fun reset() {
        players.clear()
        visiblePlayers.clear()
        estimationTask?.cancel()
        estimationTask = null
        gameId = null
    }

    fun handleFailure() {
        // The listener is detached before disconnecting, and the overlay is cleared before
        // matchmaking restarts from scratch.
        if (resuming) {
            // Could not resume, start new matchmaking
            host = null
            resumed = false
            RulesHolder.instance.lastHost = null
            resuming = false
            GameSocket.instance.listener = null
            GameSocket.instance.disconnect()
            AppViewModel.instance.overlay.value = null
            reset()
            startMatchMaking()
        } else {
            // Show error
            Game.instance.rules = Game.instance.rules.defaults()
            reset()
            AppViewModel.instance.displaySnackMessage(
                AppViewModel.instance.context.getString(
                    R.string.CONNEXION_ERROR_DESC
                )
            )
        }
    }

    fun cancelMatchMaking() {
        // The listener is cleared before the disconnect.
        GameSocket.instance.listener = null
        GameSocket.instance.disconnect()
    }

    fun reconnect() {
        val session = RulesHolder.instance.lastHost
        // Set before connecting so that onDisconnect and handleFailure take their resume branches
        // for this attempt.
        resuming = true
        host = session
        // A last host must already be stored, otherwise this throws. The resume attempt gives up
        // after 20 seconds unless a "resume" or "start" event has set resumed.
        GameSocket.instance.connect(this, session!!)
        viewModelScope.launch {
            delay(20 * 1000)
            // 20 secs
            if (resuming && !resumed) {
                // Could not recover, start fresh matchmaking
                handleFailure()
            }
        }
    }

    fun startMatchMaking() {
        // The local player is shown at once, before any server list arrives. The first "find" then
        // rebuilds both lists.
        val currentPlayer = AppViewModel.instance.player.value
        if (currentPlayer != null) {
            players.add(currentPlayer)
            visiblePlayers.add(currentPlayer)
        }
        gameId = Game.instance.matchId
        // The match id is consumed here, so a later startMatchMaking call sends no gameId unless
        // matchId is set again.
        Game.instance.matchId = null
        estimationTask?.cancel()
        estimationTask = null

        // Player listener
        val self = WeakReference(this)

        viewModelScope.launch {
            val filter = Game.instance.rules.rulesForMode().filterFor(gameId != null)
            // The request asks for a table of four, with the filter taken from the rules for the
            // current mode.
            val req = MatchMakingRequest(null, null, gameId, false, 4, filter)
            val (res, error) = MatchMakingApi.instance.findMatch(req)
            // If the user left the waiting screen during the request, the result is dropped.
            if (AppViewModel.instance.scene.value != AppViewModel.AppScreen.Waiting) {
                // Cancelled matchmaking
                return@launch
            }
            if (error != null) {
                handleFailure()
            } else if (res != null) {
                host = res.gameHost
                val shared = self.get()
                if (shared != null) {
                    // The socket receives this ViewModel through the weak reference. If it is no
                    // longer reachable, the attempt is treated as a failure.
                    GameSocket.instance.connect(shared, res.gameHost)
                } else {
                    handleFailure()
                }
            } else {
                // No response
                handleFailure()
            }
        }
    }
}
