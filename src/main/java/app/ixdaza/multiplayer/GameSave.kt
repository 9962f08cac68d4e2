/*
 * Snapshots the running card game into a flat object and stores it in the app's shared preferences
 * under the key gameSave. saveGame reads the current Game's deal, rules and players and turns
 * cards into integer codes. It then serializes every field of this object with Gson and commits
 * the result. loadSavedGame reads that string into a new GameSave through restoreFromJson, which
 * also rebuilds each PlayerState. isValid checks ranges and list sizes on the restored data, and
 * exists combines it with the hasCurrentGame flag, which clearSavedGame resets while deleting the
 * stored string.
 */
package app.ixdaza.multiplayer

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ixdaza.game.Card
import core.GameState
import ixdaza.game.TablePlayer
import game.Game
import app.ui.AppViewModel

/**
 * Gson writes the backing fields under their own names, and restoreFromJson reads the same names
 * back, so renaming a field stops older saves from loading.
 */
class GameSave : GameState {
    override var hasCurrentGame: Boolean = false;
    /**
     * Only restoreFromJson assigns the seed here; saveGame writes whatever value the object
     * already holds.
     */
    override var seed: Long = Long.MIN_VALUE

    /**
     * The default of -1 fails the 0..3 check in isValid, so a freshly built GameSave never counts
     * as valid.
     */
    var dealerIndex: Int = -1
        private set
    var currentPlayer: Int = 0
        private set
    /**
     * Each entry holds one player's score, position, name and hand, with the hand kept as two
     * parallel lists of rank and colour codes.
     */
    var playerArray: ArrayList<PlayerState> = ArrayList<PlayerState>()
        private set
    /**
     * One inner list per trick, holding card indexes; isValid requires exactly four per trick.
     */
    var roundHistory: ArrayList<ArrayList<Int>> = ArrayList()
        private set

    /**
     * isValid requires every inner list here to hold exactly two values.
     */
    var pointsHistory: ArrayList<ArrayList<Int>> = ArrayList()
        private set

    override var gameType: String = "Quick"
    override var nbRandomAsked: Int = 0
    var maxPoints: Int = 100
        private set

    /**
     * Two slots indexed by team; restoreFromJson writes into these arrays in place rather than
     * replacing them.
     */
    var teamScore: IntArray = intArrayOf(0, 0)
        private set
    var teamRoundScore: IntArray = intArrayOf(0, 0)
        private set
    var teamRoundAnnounce: IntArray = intArrayOf(0, 0)
        private set

    var teamNbBelotes: IntArray = intArrayOf(0, 0)
        private set
    var teamRoundMadeTrick: BooleanArray = booleanArrayOf(false, false)
        private set

    /**
     * Holds the trump enum ordinal, or -1 when the deal had no trump.
     */
    var currentTrump: Int = -1
        private set
    var currentTakeValue: Int = 0
        private set
    var currentTakePlayer: Int = -1
        private set
    var ixdazaPlayer: Int = -1
        private set
    var surcoinchePlayer: Int = -1
        private set
    /** The coinche (1) or surcoinche (3) of the round, and whether the bidder alone took every trick so far. */
    var multiplier: Int = 0
    var acceptingPlays: Boolean = true

    /**
     * These getters return the backing objects themselves, so writing into a returned array
     * changes this save; having no backing fields, they are also left out of the Gson output.
     */
    val players: ArrayList<PlayerState> get() = playerArray
    /**
     * The JVM name avoids a clash between this property's getter and the isValid() function, which
     * would otherwise share one signature.
     */
    val isValid: Boolean @JvmName("validSave") get() = isValid()
    val totalScores: IntArray get() = teamScore
    val cardPoints: IntArray get() = teamRoundScore
    val beloteFlags: BooleanArray get() = teamRoundMadeTrick
    val announcePoints: IntArray get() = teamRoundAnnounce
    val contreCounts: IntArray get() = teamNbBelotes
    val roundBonus: Int get() = currentTakeValue
    val bidderIndex: Int get() = currentTakePlayer
    val firstAnnouncer: Int get() = ixdazaPlayer
    val secondAnnouncer: Int get() = surcoinchePlayer

    /** A saved local game is there to continue. */
    fun exists(): Boolean = hasCurrentGame && isValid()

    companion object {
        // Returns an empty GameSave, whose hasCurrentGame is false, when nothing is stored.
        fun loadSavedGame(): GameSave {
            AppViewModel.instance.app.baseContext
            val context = AppViewModel.instance.app
            // The preferences file is named after applicationInfo.name; saveGame and
            // clearSavedGame look it up the same way and must stay in step.
            val prefs = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE);
            val savedGameString = prefs.getString("gameSave", null)
            if (savedGameString == null) {
                return GameSave()
            }
            // Parse the saved JSON string
            val gson = Gson()
            // Malformed text, or a root that is not an object, makes this line throw instead of
            // returning an empty save.
            val json: JsonObject = JsonParser().parse(savedGameString).asJsonObject
            if (json.isJsonNull || !json.isJsonObject) {
                return GameSave()
            }
            val result = GameSave()
            result.restoreFromJson(json)
            return result
        }
    }

    /**
     * Restores only when every required key is present; if one is missing, no field changes.
     * multiplier and acceptingPlays are optional, so saves without them keep the defaults 0 and
     * true.
     */
    fun restoreFromJson(json: JsonObject) {
        if (json.has("hasCurrentGame") &&
                json.get("hasCurrentGame") != null &&
                json.has("dealerIndex") &&
                json.get("dealerIndex") != null &&
                json.has("currentPlayer") &&
                json.get("currentPlayer") != null &&
                json.has("gameType") &&
                json.get("gameType") != null &&
                json.has("maxPoints") &&
                json.get("maxPoints") != null &&
                json.has("seed") &&
                json.get("seed") != null &&
                json.has("nbRandomAsked") &&
                json.get("nbRandomAsked") != null &&
                json.has("roundHistory") &&
                json.get("roundHistory") != null &&
                json.has("pointsHistory") &&
                json.get("pointsHistory") != null &&
                json.has("playerArray") &&
                json.get("playerArray") != null &&
                json.has("teamScore") &&
                json.get("teamScore") != null &&
                json.has("teamRoundScore") &&
                json.get("teamRoundScore") != null &&
                json.has("teamRoundAnnounce") &&
                json.get("teamRoundAnnounce") != null &&
                json.has("teamNbBelotes") &&
                json.get("teamNbBelotes") != null &&
                json.has("teamRoundMadeTrick") &&
                json.get("teamRoundMadeTrick") != null &&
                json.has("currentTrump") &&
                json.get("currentTrump") != null &&
                json.has("currentTakeValue") &&
                json.get("currentTakeValue") != null &&
                json.has("currentTakePlayer") &&
                json.get("currentTakePlayer") != null &&
                json.has("ixdazaPlayer") &&
                json.get("ixdazaPlayer") != null &&
                json.has("surcoinchePlayer") &&
                json.get("surcoinchePlayer") != null) {
            hasCurrentGame = json.get("hasCurrentGame").asBoolean
            dealerIndex = json.get("dealerIndex").asInt
            currentPlayer = json.get("currentPlayer").asInt
            gameType = json.get("gameType").asString
            maxPoints = json.get("maxPoints").asInt
            seed = json.get("seed").asLong
            nbRandomAsked = json.get("nbRandomAsked").asInt

            currentTrump = json.get("currentTrump").asInt
            currentTakeValue = json.get("currentTakeValue").asInt
            currentTakePlayer = json.get("currentTakePlayer").asInt
            ixdazaPlayer = json.get("ixdazaPlayer").asInt
            surcoinchePlayer = json.get("surcoinchePlayer").asInt
            if (json.has("multiplier")) multiplier = json.get("multiplier").asInt
            if (json.has("acceptingPlays")) acceptingPlays = json.get("acceptingPlays").asBoolean

            // Copies element by element into the existing two-slot arrays: a shorter JSON array
            // leaves the other slots unchanged, and a longer one would run past index 1 and throw.
            val teamScoreArray = json.get("teamScore").asJsonArray
            val teamScoreCount = teamScoreArray.count()
            for (st in 0..teamScoreCount - 1) {
                teamScore[st] = teamScoreArray.get(st).asInt
            }
            val teamRoundScoreArray = json.get("teamRoundScore").asJsonArray
            val teamRoundScoreCount = teamRoundScoreArray.count()
            for (st in 0..teamRoundScoreCount - 1) {
                teamRoundScore[st] = teamRoundScoreArray.get(st).asInt
            }
            val teamRoundAnnounceArray = json.get("teamRoundAnnounce").asJsonArray
            val teamRoundAnnounceCount = teamRoundAnnounceArray.count()
            for (st in 0..teamRoundAnnounceCount - 1) {
                teamRoundAnnounce[st] = teamRoundAnnounceArray.get(st).asInt
            }
            val teamNbBelotesArray = json.get("teamNbBelotes").asJsonArray
            val teamNbBelotesCount = teamNbBelotesArray.count()
            for (st in 0..teamNbBelotesCount - 1) {
                teamNbBelotes[st] = teamNbBelotesArray.get(st).asInt
            }
            val teamRoundMadeTrickArray = json.get("teamRoundMadeTrick").asJsonArray
            val teamRoundMadeTrickCount = teamRoundMadeTrickArray.count()
            for (st in 0..teamRoundMadeTrickCount - 1) {
                teamRoundMadeTrick[st] = teamRoundMadeTrickArray.get(st).asBoolean
            }

            // Each JSON trick becomes a new inner list of ints; the list is cleared first so a
            // second restore does not append.
            val roundHistoryArray = json.get("roundHistory").asJsonArray
            roundHistory.clear()
            for (newtrick in roundHistoryArray.iterator()) {
                val cardIndexList: ArrayList<Int> = ArrayList<Int>()
                for (newCard in newtrick.asJsonArray.iterator()) {
                    cardIndexList.add(newCard.asInt)
                }
                roundHistory.add(cardIndexList)
            }
            val pointsHistoryArray = json.get("pointsHistory").asJsonArray
            pointsHistory.clear()
            for (ptTrick in pointsHistoryArray.iterator()) {
                val ptIndexList: ArrayList<Int> = ArrayList<Int>()
                for (newPts in ptTrick.asJsonArray.iterator()) {
                    ptIndexList.add(newPts.asInt)
                }
                pointsHistory.add(ptIndexList)
            }
            val playerListArray = json.get("playerArray").asJsonArray
            if (playerListArray.isJsonNull || !playerListArray.isJsonArray) {
                hasCurrentGame = false
                return
            }
            // Players are rebuilt from scratch; a bad entry stops the loop part-way and marks the
            // save as having no current game, so exists() returns false.
            playerArray.clear()
            for (newplayer in playerListArray.iterator()) {
                val restoredPlayer: PlayerState = PlayerState()
                if (newplayer.isJsonNull || !newplayer.isJsonObject) {
                    hasCurrentGame = false
                    return
                }
                val player: JsonObject = newplayer.asJsonObject
                restoredPlayer.restoreFromJson(player)
                playerArray.add(restoredPlayer)
            }
        }
    }

    /**
     * Game.instance must hold a GameDeal, IxdazaRules and GamePlayer seats, because the casts
     * below throw for any other type.
     */
    override fun saveGame() {
        // Set before serializing so that the stored JSON records a current game.
        hasCurrentGame = true
        val lgame: Game = Game.instance
        val lk = lgame.deal as GameDeal

        gameType = lgame.gameType.name
        dealerIndex = lk.dealerIndex
        currentPlayer = lk.currentPlayer;
        // Fresh lists replace the old ones before refilling, so saving twice does not duplicate
        // tricks, points or players.
        roundHistory = ArrayList()
        pointsHistory = ArrayList()
        playerArray = ArrayList()
        val ixdazaRules = lgame.rules as IxdazaRules
        maxPoints = ixdazaRules.targetPoints
        teamScore = lk.teamScore
        teamRoundScore = lk.teamRoundScore
        teamRoundAnnounce = lk.teamRoundAnnounce
        teamNbBelotes = lk.teamNbBelotes
        teamRoundMadeTrick = lk.teamRoundMadeTrick
        // A null trump is stored as -1, matching the default of currentTrump.
        currentTrump = if (lk.currentTrump != null) lk.currentTrump!!.ordinal else -1
        currentTakeValue = lk.currentTakeValue
        currentTakePlayer = lk.currentTakePlayer
        ixdazaPlayer = lk.ixdazaPlayer
        surcoinchePlayer = lk.surcoinchePlayer
        multiplier = lk.multiplier
        acceptingPlays = lk.acceptingPlays

        // Each trick is stored as the cardIndex of each card it holds, in iteration order.
        for (nowtrick: Collection<Card> in lk.roundHistory) {
            val cardIndexArray: ArrayList<Int> = ArrayList()
            for (nowCard in nowtrick) {
                cardIndexArray.add(nowCard.cardIndex)
            }
            roundHistory.add(cardIndexArray)
        }
        for (nowpts: ArrayList<Int> in lk.pointsHistory) {
            val ptTricks: ArrayList<Int> = ArrayList<Int>()
            for (pts in nowpts) {
                ptTricks.add(pts)
            }
            pointsHistory.add(ptTricks)
        }
        for (cplayer: TablePlayer in lk.players) {
            val pl: PlayerState = PlayerState() //Must create a new one each time in the for loop. Otherwise we are adding the same reference to the player list.
            pl.score = cplayer.score
            val gamePlayer = cplayer as GamePlayer
            pl.marriageCounts = gamePlayer.marriageCounts
            pl.position = cplayer.position
            pl.name = cplayer.name
            for (nowCard: Card in gamePlayer.hand.cards) {
                pl.handValue.add(nowCard.rank.ordinal)
                // Colour code is suit ordinal plus ten per deck; for example, suit ordinal 2 in
                // deckIndex 1 is stored as 12.
                pl.handColor.add(nowCard.suit.ordinal + nowCard.deckIndex * 10)
            }
            playerArray.add(pl)
        }
        AppViewModel.instance.app.baseContext
        val context = AppViewModel.instance.app
        val prefs = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE);
        val editor = prefs.edit();
        // Serializes this object's fields, so all the copying above must be finished before this
        // line.
        val jsonString: String = Gson().toJson(this)
        editor.putString("gameSave", jsonString)
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit()
    }

    /**
     * Only the flag and the stored string are reset; the other in-memory fields keep their values.
     */
    override fun clearSavedGame() {
        hasCurrentGame = false
        AppViewModel.instance.app.baseContext
        val context = AppViewModel.instance.app
        val prefs = context.getSharedPreferences(context.applicationInfo.name, Context.MODE_PRIVATE);
        val editor = prefs.edit();
        val gsonObject = Gson()
        editor.remove("gameSave")
        editor.commit()
    }

    /**
     * Returns false at the first failed check; every index field must fall within 0..3 for four
     * seats.
     */
    fun isValid(): Boolean {
        if (dealerIndex < 0 || dealerIndex >= 4) {
            return false
        }
        if (playerArray.size != 4) {
            return false
        }
        for (newPlayer in playerArray) {
            if (newPlayer.score < 0) {
                return false
            }
            if (newPlayer.position < 0 || newPlayer.position >= 4) {
                return false
            }
            if (newPlayer.handValue.size != newPlayer.handColor.size) {
                return false
            }
            for (cardIndex in 0..newPlayer.handValue.size - 1) {
                // A colour code is rejected only when both it and the code minus 10 are at or
                // above the suit count; for example, 12 passes whenever there are more than 2
                // suits, because 12 - 10 = 2.
                if (Card.Suit.values().size <= newPlayer.handColor.get(cardIndex) as Int &&
                        Card.Suit.values().size <= newPlayer.handColor.get(cardIndex) as Int - 10) {
                    return false
                }
                if (Card.Rank.values().size <= newPlayer.handValue.get(cardIndex) as Int) {
                    return false
                }
            }
        }
        if (currentPlayer < 0 || currentPlayer >= 4) {
            return false
        }
        if (maxPoints < 0) {
            return false
        }
        // A trick with any card count other than four makes the whole save invalid, including a
        // partly played trick.
        for (nowtrick in roundHistory) {
            if (nowtrick.size != 4) {
                return false
            }
        }
        for (nowround in pointsHistory) {
            if (nowround.size != 2) {
                return false
            }
        }
        return true
    }
}
