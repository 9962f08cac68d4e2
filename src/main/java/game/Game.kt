package game

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import app.ixdaza.multiplayer.Deck
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.GameSave
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.network.GameSocketListener
import app.network.MessageType
import app.network.SocketService
import card.BoardState
import com.velteno.common.network.model.Player
import core.GameRules
import engine.ActionType
import engine.Deal
import engine.GameAction
import engine.GameMode
import gameboard.GameBoardViewModel
import gameboard.GameViewModelImpl
import ixdaza.game.Card
import ixdaza.game.DeckSource
import ixdaza.game.Hand
import java.util.Random

/**
 * The game singleton: the current deal and rules, the game mode, the registered view models, the
 * shared seeded random source (every client deals the same cards from the server's seed), the
 * local new/continue game and the online start/resume. It also turns the game messages of the
 * socket into the deal's actions.
 */
class Game private constructor() : GameSocketListener {

    companion object {
        @JvmField
        val instance: Game = Game()
        val shared: Game get() = instance
        val game: Game get() = instance

        fun instance(): Game = instance
        fun getInstance(): Game = instance
        fun current(): Game = instance
        fun get(): Game = instance
    }

    /** Deal, rules and save given by the app at start; copyGame() gives a fresh deal. */
    private var localPrototype: Deal = MultiplayerIxdazaGame()
    private var onlinePrototype: Deal = MultiplayerIxdazaGame()
    private var savePrototype: GameSave = GameSave()
    var rules: GameRules = app.ixdaza.multiplayer.IxdazaRules().defaultRules()

    /** The current deal; null once the game screen is left. A deal replaced or dropped stops. */
    var currentDeal: Deal? = null
        set(value) {
            // Stopping the old deal's machine also stops its timer; assigning the same deal again
            // does nothing.
            if (field !== value) field?.stateMachine?.setState(null)
            field = value
        }
    /**
     * Reading this throws when there is no current deal; currentDeal is the null-safe read.
     */
    var deal: Deal
        get() = currentDeal!!
        set(value) {
            currentDeal = value
        }

    var mode: GameMode = GameMode.Quick
    val gameType: GameMode get() = mode
    /** The tournament the next search is for (WaitingViewModel takes it once); a room's id is its deal's gameId. */
    var matchId: String? = null
    var isPrivate: Boolean = false

    var viewModel: GameViewModelImpl? = null
    val gameViewModel: GameViewModelImpl? get() = viewModel
    var boardViewModel: GameBoardViewModel? = null

    val random = SharedRandom()
    val cardTable = CardTable(Deck())
    val settings = Settings()
    val options = Settings()
    val playerState = Settings()
    val state = Status()
    val session = Session()
    val menu = Menu()
    val filters = Filters()
    val filterHolder = Filters()
    val table = Table()
    /**
     * A new wrapper on each read, and null in a local game.
     */
    val onlineGame: OnlineGame? get() = if (mode.isLocal) null else OnlineGame()

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var pendingHistory: ArrayList<Any?>? = null

    fun isOnline(): Boolean = !mode.isLocal

    /** The AI level setting (0 easy, 1 normal, 2 hard) on the AI's 0..100 scale. */
    val aiLevel: Int
        get() = when (app.prefs.GameSettings.getInstance().getAiLevel()) {
            0 -> 10
            1 -> 50
            else -> 100
        }

    fun currentDeal(): Deal = deal
    fun currentRules(): GameRules = rules
    fun viewModel(): GameViewModelImpl? = viewModel
    fun gameViewModel(): GameViewModelImpl? = viewModel
    fun boardViewModel(): GameBoardViewModel? = boardViewModel
    fun settings(): Settings = settings
    fun match(): Settings = playerState
    fun deal(): Deal = deal
    fun gameScreen(): GameViewModelImpl? = viewModel

    /** The game screen's board: the deal waiting for it is shown (or a resumed game replayed). */
    fun attachBoard(board: GameBoardViewModel) {
        boardViewModel = board
        val current = currentDeal ?: return
        val history = pendingHistory
        // Taken and cleared before replaying, so a second attach does not replay the history
        // again.
        pendingHistory = null
        if (history != null) {
            // The replay runs before the board gets the hands, so the cards shown are the ones
            // left after the history.
            replay(current, history)
            // The hands as they stand go to the board at once, each card at its place.
            board.onCardsSet(ArrayList(current.hands.withIndex().flatMap { (seat, hand) ->
                hand.cards.mapIndexed { i, c -> BoardState(i, BoardState.Player(), if (seat == 0) BoardState.TurnPhase.Hand else BoardState.TurnPhase.values()[seat + 2], c).apply { revealed = true } }
            }))
            board.resumeDidEnd()
        } else if (current.distributionPending) {
            // A deal started before its screen existed is dealt now that the board is here.
            current.distributeCards()
        }
    }

    fun setGameMode(mode: GameMode) {
        this.mode = mode
    }

    fun setTournamentId(id: String?) {
        matchId = id
    }

    fun setPlayer(playerId: String?) {
        session.playerId = playerId
    }

    fun setScene(scene: Any?) {
        menu.scene = scene
    }

    fun setup(localDeal: Deal, rules: GameRules, save: GameSave, onlineDeal: Deal) {
        localPrototype = localDeal
        this.rules = rules
        savePrototype = save
        onlinePrototype = onlineDeal
    }

    // -- Random source shared by every client --

    fun randomIndex(size: Int): Int = random.next(size)

    fun nextDealer(playerCount: Int): Int = random.next(playerCount)

    // -- Local game --

    /** The saved local game, if any. */
    fun getSavedGame(): GameSave = GameSave.loadSavedGame()

    fun startNewGame() {
        mode = GameMode.Quick
        rules = rules.rulesForMode()
        // A new local game draws from a clock seed; only the seed and the draw count are saved.
        random.reseed(System.currentTimeMillis())
        GameSave.loadSavedGame().clearSavedGame()
        // The old board is dropped; the new deal's cards wait for the next attachBoard.
        boardViewModel = null
        val newDeal = localPrototype.copyGame()
        deal = newDeal
        newDeal.loadState(null)
    }

    fun continueGame() {
        val save = GameSave.loadSavedGame()
        mode = GameMode.Quick
        rules = rules.rulesForMode()
        // Skipping the saved draw count brings the source back to where it stood: seed S with 7
        // draws makes the next draw the eighth.
        random.reseed(save.seed, save.nbRandomAsked)
        boardViewModel = null
        val newDeal = localPrototype.copyGame()
        deal = newDeal
        newDeal.loadState(save)
        // A round restored in progress waits for its cards to be shown again.
        if (save.isValid && save.players[0].handValues.isNotEmpty()) newDeal.distributeCards()
        app.ui.AppViewModel.instance.navigateTo(app.ui.AppViewModel.AppScreen.Game)
    }

    /** Saves the local game as it stands. */
    fun saveGame() {
        val current = currentDeal ?: return
        // Online games are never saved.
        if (!mode.isLocal) return
        // A finished game is not taken up again.
        if (current.isRoundOver) {
            GameSave().clearSavedGame()
            return
        }
        val save = GameSave()
        // The seed and the draw count are all continueGame needs to restore the random source.
        save.seed = random.seed
        save.nbRandomAsked = random.count
        save.saveGame()
    }

    /** The player quits the game: an online game is left, and the screen closes. */
    fun endGame(result: Int) {
        // The machine stops first, so no state timer or delayed AI move acts during the exit.
        currentDeal?.stateMachine?.setState(null)
        if (!mode.isLocal) {
            // The listener goes before the socket, so messages are no longer routed to this game.
            SocketService.getInstance().clearListener()
            SocketService.getInstance().disconnect()
        }
        app.ui.AppViewModel.instance.goBack()
    }

    /** Leaves the local game; "continue" takes it up again. */
    fun exit(player: Any?) {
        // The game was saved where its round stands whole (bidding over, a trick counted, a round
        // scored); that save stands, so "continue" plays on from there.
        currentDeal?.stateMachine?.setState(null)
        app.ui.AppViewModel.instance.goBack()
    }

    /** Back to a paused game. */
    fun resume(current: Any?) {
        viewModel?.paused?.value = false
    }

    // -- Online game --

    fun start(seed: Long, players: ArrayList<Player>, master: String, id: String, isPrivate: Boolean, gameId: String?) {
        startMultiplayer(seed, players, master, id, isPrivate, gameId, null)
    }

    fun startMultiplayer(seed: Long, players: ArrayList<Player>, master: String, id: String, isPrivate: Boolean, gameId: String?, filter: String?) {
        launch(seed, players, master, id, isPrivate, filter, null)
    }

    fun resume(seed: Long, players: ArrayList<Player>, master: String, id: String, isPrivate: Boolean, gameId: String?, history: ArrayList<Any?>) {
        resumeMultiplayer(seed, players, master, id, isPrivate, gameId, history, null)
    }

    fun resumeMultiplayer(seed: Long, players: ArrayList<Player>, master: String, id: String, isPrivate: Boolean, gameId: String?, history: ArrayList<Any?>, filter: String?) {
        launch(seed, players, master, id, isPrivate, filter, history)
    }

    /**
     * Starts the online deal from the server's seed. A resumed game replays the server's history
     * first, without delays and without AI moves of its own (the history holds them), then takes
     * up play from where it stands.
     */
    private fun launch(seed: Long, players: ArrayList<Player>, master: String, id: String, isPrivate: Boolean, filter: String?, history: ArrayList<Any?>?) {
        this.isPrivate = isPrivate
        rules = rules.rulesForMode()
        if (filter != null) rules.applyFilter(filter)
        random.reseed(seed)
        boardViewModel = null
        val newDeal = onlinePrototype.copyGame()
        deal = newDeal
        // Found by session id, else by the app's player, else the first player; an empty list
        // throws.
        val me = players.firstOrNull { it.id == session.playerId } ?: localPlayer(players)
        // The start message names no dealer: every client draws it first from the shared seed.
        val dealer = random.next(players.size)
        // Set before startGame, so messages that arrive while it starts come here.
        SocketService.getInstance().listener = this
        newDeal.startGame(me, players, dealer, master, id)
        if (history == null) {
            // With no board yet, this only marks the cards as pending until attachBoard.
            newDeal.distributeCards()
        } else {
            // The history is replayed once the game screen's board attaches.
            pendingHistory = history
            // The RESUMING screen gives way to the game.
            app.ui.AppViewModel.instance.clearOverlay()
        }
    }

    /** Replays the server's history on the new deal, then play goes on from where it stands. */
    private fun replay(current: Deal, history: ArrayList<Any?>) {
        // Replay mode: nothing is sent, AI moves run at once, and the deal animation is skipped.
        current.fastMode = true
        // The deal is readied before the history's moves are queued.
        current.requestDealReady()
        for (entry in history) {
            @Suppress("UNCHECKED_CAST")
            val message = entry as? Map<String, Any?> ?: continue
            // Called directly, not posted, so the whole history runs before fastMode is turned
            // off.
            onGameMessage(message)
        }
        current.fastMode = false
        // A Ready for seat 0 wakes the current state, which acts again for the waited seats now
        // that play is live.
        current.playerChanged(GameAction(ActionType.Ready, 0))
    }

    private fun localPlayer(players: ArrayList<Player>): Player {
        val id = app.ui.AppViewModel.instance.player.value?.id
        return players.firstOrNull { it.id == id } ?: players[0]
    }

    fun sendMessage(type: MessageType, message: HashMap<String, Any?>) {
        val params = HashMap<String, Any>()
        // Null values are dropped, because the socket takes a map of non-null values.
        for ((key, value) in message) if (value != null) params[key] = value
        SocketService.getInstance().send(type, params)
    }

    fun post(type: MessageType, message: Map<String, Any?>) {
        sendMessage(type, HashMap(message))
    }

    // -- Socket: game messages of the other clients --

    override fun onDisconnect(normal: Boolean) {}

    override fun onMessage(params: HashMap<String, Any?>) {
        // Socket messages are moved to the main thread, where the deal and its timers run.
        handler.post { onGameMessage(params) }
    }

    /** Turns a relayed game message into the deal's action for the seat that sent it. */
    fun onGameMessage(params: Map<String, Any?>) {
        val current = currentDeal ?: return
        // The event name is read from "event", else from "action"; without either the message is
        // dropped.
        val event = (params["event"] ?: params["action"]) as? String ?: return
        if (event == "disconnect") {
            val newMaster = params["master"] as? String
            if (newMaster != null) {
                current.master = newMaster
                // A new master may be named when a player leaves; if it is this device, it now
                // plays the AI seats.
                current.isMaster = newMaster == current.myself.id
            }
            val gone = current.serverPlayers.indexOfFirst { it.id == params["player"] }
            if (gone >= 0) {
                val seat = current.serverToLocal(gone)
                // The leaver's seat turns AI, and the current state may then act for it.
                current.players[seat].type = ixdaza.game.PlayerType.AI
                current.playerChanged(GameAction(ActionType.Ready, seat))
            }
            return
        }
        val senderId = (params["ia"] ?: params["player"]) as? String
        val serverIndex = current.serverPlayers.indexOfFirst { it.id == senderId }
        // A sender not found among the server players is taken as seat 0.
        val seat = if (serverIndex >= 0) current.serverToLocal(serverIndex) else 0
        val next = params["next"] as? List<*>
        // nextDelay comes in seconds: 8 gives 8000 ms; when it is absent, defaultDelay is used.
        val nextDelay = (params["nextDelay"] as? Number)?.toDouble()?.times(1000) ?: engine.defaultDelay
        if (next != null) {
            // Server indexes are turned into local seats and held for this device's next send.
            current.startBidTimer(ArrayList(next.mapNotNull { (it as? Number)?.toInt() }.map { current.serverToLocal(it) }), nextDelay)
        }
        // A "play", "take" or "announce" without its card or color field throws; "next", "end",
        // reactions and unknown events queue nothing.
        val action = when (event) {
            "play" -> GameAction(ActionType.Play, seat, cards = arrayListOf(cardTable.getCard((params["card"] as Number).toInt())))
            "take" -> GameAction(ActionType.Take, seat, value = (params["color"] as Number).toInt())
            "ready" -> GameAction(ActionType.Ready, seat)
            "announce" -> GameAction(ActionType.Announce, seat,
                cards = ArrayList((params["cards"] as? List<*> ?: listOf<Any>()).map { cardTable.getCard((it as Number).toInt()) }),
                value = (params["color"] as Number).toInt())
            "react" -> {
                // Another player's reaction shows at its seat, unless the reactions option hides them.
                if (app.prefs.GameSettings.getInstance().isEmojiEnabled()) (current.players[seat] as GamePlayer).viewModel.showReaction(params["reaction"] as String)
                null
            }
            "next" -> null
            "end" -> null
            else -> null
        } ?: return
        // The sender's message number, or null if absent.
        action.index = (params["index"] as? Number)?.toInt()
        current.receiveAction(action)
    }

    // -- Parts --

    /** The seeded random source; count is the number of draws since the seed. */
    class SharedRandom {
        var seed: Long = 0
            private set
        var count: Int = 0
            private set
        private var source = Random(0)

        fun reseed(seed: Long, skip: Int = 0) {
            this.seed = seed
            source = Random(seed)
            count = 0
            // Skipped draws are counted too: reseed(S, 7) leaves count at 7.
            repeat(skip) { next(32) }
        }

        fun next(size: Int): Int {
            count += 1
            return source.nextInt(size)
        }
    }

    class CardTable(val source: DeckSource) {
        fun createDeal(playerCount: Int, dealer: Int, nbJokers: Int): ArrayList<Hand> = source.deal(playerCount, dealer, nbJokers)
        fun getCard(id: Int): Card = source.cardAt(id)
    }

    inner class Settings {
        val isMultiplayer: Boolean get() = !mode.isLocal
        val isOnline: Boolean @JvmName("onlineValue") get() = !mode.isLocal
        /**
         * Host only in an online game, and only while the deal's master is this device.
         */
        val isHost: Boolean get() = !mode.isLocal && currentDeal?.isMaster == true
        val progressEnabled: Boolean get() = !mode.isLocal
        val hintEnabled: Boolean get() = false
        val isFinished: Boolean get() = currentDeal?.isFastMode() == true
        fun isOnline(): Boolean = !mode.isLocal
        fun isOver(): Boolean = currentDeal?.isRoundOver == true
    }

    inner class Status {
        val isSfxMuted: Boolean get() = !app.prefs.GameSettings.getInstance().isSoundsEnabled()
        val current: Any? get() = currentDeal?.stateMachine?.current
    }

    class Session {
        var playerId: String? = null
    }

    class Menu {
        var scene: Any? = null
    }

    inner class Filters {
        fun setFilter(filter: String) {
            rules.applyFilter(filter)
        }
    }

    inner class Table {
        val showHint: MutableState<Boolean>? get() = viewModel?.showHint
        val localPlayer: GamePlayer? get() = currentDeal?.players?.firstOrNull() as? GamePlayer
    }

    /** The online game on screen: its exit dialog is the game view's. */
    inner class OnlineGame {
        val showExitDialog: MutableState<Boolean>? get() = viewModel?.showExit
    }
}
