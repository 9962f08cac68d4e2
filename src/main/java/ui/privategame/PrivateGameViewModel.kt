/*
 * Runs a private multiplayer room from start to finish: it creates the room through the
 * match-making API, connects the game socket, reacts to socket events, and hands off to the engine
 * when a match starts or resumes. Compose state fields hold the room, its players and progress
 * flags for the screens to read, while plain fields such as gameId, isHosting and isGameStarted
 * track the session. createGame and resume open the socket with this view model as listener, and
 * onOpen, onMessage and onDisconnect then move navigation forward or back. resetState and
 * abortGame return to an idle state, and loadPrivateGames fills the lobby list once the rules are
 * ready.
 */
package ui.privategame

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.SoundPlayer
import app.core.RulesHolder
import engine.GameMode
import game.Game as EngineGame
import app.network.GameSocket
import app.network.GameSocketListener
import app.network.MatchMakingApi
import app.network.MessageType
import app.prefs.GameSettings
import app.ui.AppViewModel
import app.ui.AppViewModel.AppScreen
import com.velteno.ixdaza.R
import com.velteno.common.network.model.Game
import com.velteno.common.network.model.MatchMakingRequest
import com.velteno.common.network.model.Player
import com.velteno.common.network.model.buildPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class PrivateGameViewModel : ViewModel(), GameSocketListener {

    companion object {
        private val STAKE_OPTIONS = listOf(100, 150, 300, 500, 1000)
        private val STAKE_OPTIONS_EXTENDED = listOf(250, 500, 1000, 2000)
        private val STAKE_OPTIONS_HIGH = listOf(500, 1000, 2000)
        private val MATCH_LENGTHS = listOf(3, 5, 10, 15)

        /**
         * Screens get the three-entry high list, and createGame indexes it by selectedLevel, so
         * that value must stay between 0 and 2.
         */
        val stakeOptions: List<Int>
            get() = STAKE_OPTIONS_HIGH
    }

    /**
     * Set only when a start or resume event arrives; the 20-second timer in resume reads it to
     * decide whether to abort.
     */
    var isGameStarted: Boolean = false
        private set
    /**
     * Socket room to connect to, filled from the create response or from
     * RulesHolder.lastHostPrivate in resume; resetState and abortGame clear it.
     */
    var gameId: String? = null
    /**
     * Set only by resume; it selects the quiet teardown in abortGame and the Resume overlay in
     * onOpen.
     */
    var isHosting: Boolean = false
        private set
    var roomFull: Boolean = false
        private set
    var gameHosted: Boolean = false

    /**
     * Room shown on the waiting screen; onOpen builds it locally with an empty id, and disconnect
     * events may overwrite its master.
     */
    var currentGame = mutableStateOf<Game?>(null)

    var gameList = mutableStateOf(emptyList<Game>())

    var loadingGames = mutableStateOf(false)

    var roomName = mutableStateOf("")
        private set

    /**
     * Blocks repeated hostGame calls and limits handling of join replies in onMessage to this
     * phase.
     */
    var starting = mutableStateOf(false)
        private set
    /**
     * True from createGame until onOpen builds the room or creation fails; onOpen uses it to tell
     * a new room from a resumed one.
     */
    var creating = mutableStateOf(false)
        private set

    var filling = mutableStateOf(false)
        private set

    /**
     * Starts true so the list screen shows a spinner; only loadPrivateGames clears it, and onStart
     * sets it again.
     */
    var firstLoad = mutableStateOf(true)
        private set

    //  Misc
    var selectedStake = mutableStateOf(GameSettings.instance.aiLevel)
        private set
    var selectedMode = mutableStateOf(0)
        private set
    var slots = mutableStateOf(0)
        private set
    /**
     * Room filter string built in createGame, for example "l:1000,m:0", and copied into
     * currentGame in onOpen.
     */
    var filter = ""
    /**
     * Index into stakeOptions rather than a stake amount; the default 1 maps to 1000.
     */
    var selectedLevel = mutableStateOf(1)
        private set
    var joinedCount = mutableStateOf(0)
        private set
    var readyCount = mutableStateOf(0)
        private set
    /**
     * Waiting-room players; find, start and resume events replace the whole list, while disconnect
     * events, allowPlayer and denyPlayer remove single entries.
     */
    var players = mutableStateListOf<Player>()
        private set
    var seatCount = mutableStateOf(4)
        private set

    //  Check if current user is the master
    val isLocalPlayerMaster: Boolean
        get() {
            val player = AppViewModel.instance.player.value
            val currentGame = currentGame.value
            // False when either the signed-in player or the room is missing, so callers need no
            // separate null checks.
            return player != null && currentGame != null && player.id == currentGame.master
        }

    //  Start game
    fun hostGame() {
        // The flag stays set until a join reply or resetState clears it, so calls made in between
        // are ignored.
        if (starting.value == true) return
        starting.value = true
        gameHosted = true
        // Without a gameId the flags are still set, but no connection is opened.
        gameId?.let {
            GameSocket.instance.connect(this, it)
        }
    }


    //  Leave current room
    fun leaveRoom() {
        // Detaches this view model as the socket listener before closing the connection; abortGame
        // and onOpen use the same two-step order.
        GameSocket.instance.listener = null
        GameSocket.instance.disconnect()
    }

    //  Deny player from joining
    fun denyPlayer(playerId: String) {
        // Does nothing when no room is loaded, because the reply needs the room id.
        val game = currentGame.value ?: return

        //  Send denying request to server
        val map = hashMapOf<String, Any?>(
            "is_allowed" to false,
            "player_id" to playerId,
            "game_id" to game.id
        )
        // The reply goes through the engine rather than GameSocket and carries is_allowed false
        // with the player and room ids.
        EngineGame.instance.sendMessage(MessageType.Join, map)

        //  Remove player from waiting
        players.removeAll { it.id == playerId }
    }

    /**
     * Reconnects to the last hosted private room stored in RulesHolder; because of the !!,
     * lastHostPrivate must be set before calling, or this throws.
     */
    fun resume() {
        val holder = RulesHolder.instance
        val gameId = holder.lastHostPrivate
        isHosting = true
        this.gameId = gameId
        GameSocket.instance.connect(this, gameId!!)

        //  Abort after 20 seconds if no answer
        viewModelScope.launch {
            // If 20 seconds pass while still hosting and no start or resume event has set
            // isGameStarted, the attempt is aborted; a reset in between clears isHosting, so
            // nothing happens.
            delay(20_000L)
            if (isHosting && !isGameStarted) {
                abortGame()
            }
        }
    }

    fun selectLevel(level: Int) {
        selectedLevel.value = level
    }

    fun selectMode(mode: Int) {
        selectedMode.value = mode
    }

    /**
     * Asks the server to fill the room, sending the lowercased game name and a fixed slot count of
     * 4; filling stays true until resetState, so later calls are ignored.
     */
    fun fillSlots() {
        if (filling.value == true) return
        filling.value = true

        //  Lowercase game name
        val mode = "IXDAZA".lowercase()

        //  Send fill request
        GameSocket.instance.send(
            MessageType.Fill,
            hashMapOf(
                "game" to mode,
                "slots" to 4
            )
        )
    }

    override fun onDisconnect(intentional: Boolean) {
        // A drop this side did not request, while hosting a known room, forgets the stored room so
        // resume will not target it again and returns to the menu silently; every other disconnect
        // also returns to the menu but shows the connection error.
        if (gameId != null && isHosting && !intentional) {
            //  Forget the last hosted game
            RulesHolder.instance.lastHostPrivate = null
            EngineGame.instance.setScene(EngineGame.instance.menu.scene)
            resetRoomName()
        } else {
            //  Show error message
            EngineGame.instance.setScene(EngineGame.instance.menu.scene)
            resetRoomName()
            val vm = AppViewModel.instance
            vm.displaySnackMessage(vm.application.getString(R.string.CONNEXION_ERROR_DESC))
        }
    }

    override fun onOpen() {
        // creating tells a socket opened by createGame apart from one opened by resume.
        if (creating.value == true) {
            val vm = AppViewModel.instance
            // If the user left the create overlay while the request ran, the new connection is
            // closed instead of showing a room.
            if (vm.overlay.value != AppScreen.PrivateGameCreate) {
                GameSocket.instance.listener = null
                GameSocket.instance.disconnect()
                return
            }
            val player = vm.player.value
            // With no signed-in player, creating stays true and no navigation happens.
            if (player == null) return
            creating.value = false

            // The local room has an empty id, the current player as master, 4 seats and no
            // players; the positional order must match the Game constructor.
            currentGame.value = Game(
                "",
                roomName.value,
                player.id,
                "",
                4,
                true,
                emptyList(),
                filter,
            )

            //  Clear previous players
            players.clear()
            creating.value = false

            //  Close the overlay and go to game waiting
            vm.clearOverlay()
            vm.navigateTo(AppViewModel.AppScreen.PrivateGameWaiting)
        } else if (isHosting) {
            //  Show the resume screen
            AppViewModel.instance.overlay.value = AppViewModel.AppScreen.Resume
        }
    }

    override fun onMessage(message: HashMap<String, Any?>) {
        // Messages without a string event key are ignored.
        val event = message["event"] as? String ?: return
        val vm = AppViewModel.instance
        if (event == "find") {
            @Suppress("UNCHECKED_CAST")
            val rawPlayers = message["players"] as? ArrayList<HashMap<String, Any?>>
            if (rawPlayers != null) {
                val result = ArrayList<Player>()
                for (playerObj in rawPlayers) result.add(buildPlayer(playerObj))

                //  Reset player list
                players.clear()
                players.addAll(result)
            }
            // roomFull is set at exactly four players, and only resetState clears it again.
            if (players.size == 4) roomFull = true
        } else if (event == "start") {
            @Suppress("UNCHECKED_CAST")
            val rawPlayers = message["players"] as? ArrayList<HashMap<String, Any?>>
            if (rawPlayers != null) {
                //  Map players
                val result = ArrayList<Player>()
                for (player in rawPlayers) result.add(buildPlayer(player))

                //  Set as current players
                players.clear()
                players.addAll(result)

                //  Get seed
                val seed = (message["seed"] as? Long) ?: (message["seed"] as? Int)?.toLong()

                val master = message["master"] as? String
                val gameId = message["id"] as? String
                // A start event missing its seed, master or id aborts instead of launching a
                // half-configured match.
                if (seed == null || master == null || gameId == null) {
                    abortGame()
                    return
                }

                //  Display play card
                SoundPlayer.instance.playBegin()

                //  Save last host
                RulesHolder.instance.lastHostPrivate = this@PrivateGameViewModel.gameId
                // Start time is stored in whole seconds, so 12345 ms becomes 12.
                RulesHolder.instance.lastHostStartTimePrivate = System.currentTimeMillis() / 1000

                isGameStarted = true

                //  Start game
                EngineGame.instance.setGameMode(GameMode.Multiplayer)

                //  Check if we should set the scene theme
                val currentGame = currentGame.value
                // The engine filter is set only for a non-empty room filter, while
                // startMultiplayer receives the same filter or null.
                if (currentGame != null && currentGame.filter.isNotEmpty()) EngineGame.instance.filterHolder.setFilter(
                    currentGame.filter
                )

                EngineGame.instance.startMultiplayer(
                    seed,
                    result,
                    master,
                    gameId,
                    true,
                    null,
                    this@PrivateGameViewModel.currentGame.value?.filter
                )
                vm.navigateTo(AppViewModel.AppScreen.Game)
            }
        } else if (event == "resume") {
            //  Get players
            @Suppress("UNCHECKED_CAST")
            val rawPlayers = message["players"] as? ArrayList<Map<String, Any?>>
            // Unlike start, the player list is replaced only when present; resume still proceeds
            // with the stored players, and it takes the filter from the message instead of from
            // currentGame.
            if (rawPlayers != null) {
                //  Map players
                val result = ArrayList<Player>()
                for (rawPlayer in rawPlayers) result.add(buildPlayer(rawPlayer))

                //  Set as current players
                players.clear()
                players.addAll(result)
            }
            val seed = (message["seed"] as? Long) ?: (message["seed"] as? Int)?.toLong()
            val master = message["master"] as? String
            val gameId = message["id"] as? String

            val filter = message["filter"] as? String

            if (seed == null || master == null || gameId == null) {
                abortGame()
                return
            }
            // A missing history is passed on as an empty list, so the engine always receives a
            // list.
            @Suppress("UNCHECKED_CAST")
            val history = message["history"] as? ArrayList<Any?>

            //  Start game immediately
            isGameStarted = true

            //  Display play card
            SoundPlayer.instance.playBegin()

            EngineGame.instance.setGameMode(GameMode.Multiplayer)
            // players.toList() copies the list, so later changes to players do not change the list
            // the engine received.
            EngineGame.instance.resumeMultiplayer(
                seed,
                ArrayList(players.toList()),
                master,
                gameId,
                true,
                null,
                history ?: arrayListOf(),
                filter
            )

            vm.navigateTo(AppViewModel.AppScreen.Game)
        } else if (event == "disconnect") {
            val playerId = message["player"] as? String
            val master = message["master"] as? String
            // The master is updated before the player id is checked, so an event can change the
            // master without removing anyone.
            if (master != null && master.isNotEmpty()) currentGame.value?.master = master
            if (playerId == null || playerId.isEmpty()) return
            players.removeAll { it.id == playerId }
        } else if (event == "join" && starting.value == true) {
            //  Get status
            val allowed = message["is_allowed"] as? Boolean
            // An approval moves to the waiting room, while a refusal or a missing flag resets all
            // state and closes the overlay.
            if (allowed == true) {
                //  Go to the waiting room
                starting.value = false
                vm.clearOverlay()
                vm.navigateTo(AppViewModel.AppScreen.PrivateGameWaiting)
            } else {
                //  Reset state and close the overlay
                resetState()
                vm.clearOverlay()
            }
        }
    }

    /**
     * Clears all session state and sets the room name to the default text for the signed-in
     * player; with no player, the old name stays.
     */
    fun resetRoomName() {
        resetState()
        val vm = AppViewModel.instance
        val player = vm.player.value
        if (player != null) roomName.value =
            vm.application.getString(R.string.DEFAULT_ROOM_NAME, player.username)
    }

    //  Accept player that wants to join
    fun allowPlayer(playerId: String) {
        // Works like denyPlayer but with is_allowed true; in both, the player leaves the local
        // list at once, without waiting for a server reply.
        val game = currentGame.value ?: return

        //  Send allowing request to server
        val map = hashMapOf<String, Any?>(
            "is_allowed" to true,
            "player_id" to playerId,
            "game_id" to game.id
        )
        EngineGame.instance.sendMessage(MessageType.Join, map)

        //  Remove player from waiting
        players.removeAll { it.id == playerId }
    }

    /**
     * Leaves roomName, the selections, gameList and the loading flags untouched, so a later
     * createGame reuses the chosen name and options.
     */
    fun resetState() {
        filling.value = false
        starting.value = false
        creating.value = false
        currentGame.value = null
        gameHosted = false
        roomFull = false
        isHosting = false
        gameId = null
        isGameStarted = false
        players.clear()
    }

    fun createGame() {
        // Empty room names and repeated calls while a request is running are rejected.
        if (roomName.value.isNullOrEmpty()) return
        if (creating.value == true) return
        creating.value = true
        // Only the socket connect goes through the weak reference; if it has been cleared,
        // connectIssued stays false and the failure path runs.
        val weakSelf = WeakReference(this)
        viewModelScope.launch {
            //  Do the request
            filter = "l:" + stakeOptions[selectedLevel.value] + ",m:" + selectedMode.value
            val request = MatchMakingRequest(
                selectedStake.value,
                roomName.value,
                null,
                true,
                4,
                filter
            )
            val (gameResponse, error) = MatchMakingApi.instance.createMatch(request)
            // A result that arrives after the user left the create overlay is dropped, and
            // creating stays true until the next reset.
            if (AppViewModel.instance.overlay.value != AppViewModel.AppScreen.PrivateGameCreate) {
                return@launch
            } else if (error != null) {
                //  Show error snack
                abortGame()
                return@launch
            }


            // Any path that does not reach connect, whether from a null response or a cleared
            // reference, clears creating and aborts.
            var connectIssued = false
            if (gameResponse != null) run {
                gameId = gameResponse.gameHost
                gameHosted = true
                //  Wait for connection
                val self = weakSelf.get() ?: return@run
                GameSocket.instance.connect(self, gameResponse.gameHost)
                connectIssued = true
            }
            if (!connectIssued) {
                creating.value = false
                //  Show error snack
                abortGame()
            }
        }
    }

    fun abortGame() {
        // A host that is resuming forgets the stored room, closes the socket and clears the
        // overlay without a message; otherwise abortGame returns to the menu, resets state and
        // shows the connection error.
        if (isHosting) {
            //  Don't auto-reconnect
            gameId = null
            RulesHolder.instance.lastHostPrivate = null
            isHosting = false
            GameSocket.instance.listener = null
            GameSocket.instance.disconnect()
            AppViewModel.instance.overlay.value = null
        } else {
            //  Show error message
            EngineGame.instance.setScene(EngineGame.instance.menu.scene)
            resetRoomName()
            val vm = AppViewModel.instance
            vm.displaySnackMessage(vm.application.getString(R.string.CONNEXION_ERROR_DESC))
        }
    }

    //  Return master player
    fun getMasterPlayer(game: Game): Player? {
        // Returns null for an empty player list or when no player matches the master id.
        if (game.players.isEmpty()) return null
        for (player in game.players) {
            if (player.id == game.master) return player
        }

        //  Not found
        return null
    }

    //  Load private games
    suspend fun loadPrivateGames() {
        // A load already in progress makes this return at once; a failed request keeps the old
        // list but still ends the spinner.
        if (loadingGames.value == true) return
        loadingGames.value = true

        val (data, _) = MatchMakingApi.instance.getPrivateGames()
        if (data != null) gameList.value = data
        loadingGames.value = false
        firstLoad.value = false
    }

    //  The list screen shows a spinner until the first load is over
    val isLoading get() = firstLoad

    /**
     * Both getters return the same state holders as firstLoad and gameList, so writes through them
     * change this view model's state.
     */
    val games get() = gameList

    //  Rules are there: load the list
    fun onReady() {
        // viewModelScope ties the load to the view model, so it is cancelled when the view model
        // is cleared.
        viewModelScope.launch { loadPrivateGames() }
    }

    //  Show the spinner until the rules are there
    fun onStart() {
        // Only loadPrivateGames sets it back to false.
        firstLoad.value = true
    }

    suspend fun waitForRules() {
        // Polls every 200 ms until the rules are enabled, then starts the load; it keeps waiting
        // as long as they are not, until the caller's scope is cancelled.
        while (!RulesHolder.get().isEnabled()) delay(200)
        onReady()
    }
}
