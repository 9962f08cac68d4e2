/*
 * Holds the state of an online four-seat card game round and links it to the game server and the
 * board's view model. Local seat 0 is the device's player, and localToServer/serverToLocal convert
 * between local seats and the server's player order. Player actions pass through sendEvent, which
 * forwards only four action types, and then performSendEvent, which builds the server message. A
 * round is set up by startGame, startRound or loadState, credits announces once in
 * resolveBestAnnounce, and ends in settleRoundScores, which adds the round result to totalScores
 * and clears the per-round arrays before sendRoundEnd reports to the server. Most methods share
 * the Game.instance singleton and its view model.
 */
package app.ixdaza.multiplayer

import app.ui.AppViewModel
import com.velteno.ixdaza.R
import com.velteno.common.network.model.Player
import ixdaza.game.Card
import core.GameState
import ixdaza.game.PlayerType
import engine.ActionType
import engine.Deal
import game.Game
import engine.GameAction
import engine.GameMode
import engine.Phase
import engine.debugEnabled
import engine.defaultDelay
import gameboard.GamePlayerViewModel
import gameboard.GameViewModelImpl
import app.network.MessageType
import game.state.DealState
import app.core.LogLevel
import app.core.AnalyticsLogger as Logger
import app.core.RulesHolder

//! Ixdaza game state for online play.
class MultiplayerIxdazaGame : Deal() {

    /**
     * Set from pickStartPlayer in startRound, startGame and loadState; addTrick takes its own
     * parameter of the same name and does not read this field.
     */
    var startPlayer = 0
    var trumpSuit: Trump? = null
    var currentCard: ScoredCard? = null
        private set
    val playedCards: ArrayList<ScoredCard> = arrayListOf()
    /**
     * Per-team arrays: index 0 is the team of seats 0 and 2, index 1 the team of seats 1 and 3,
     * the same playerIndex % 2 rule compareTeamTotals uses. settleRoundScores zeroes this one and
     * the next two arrays and beloteFlags after each round, and loadState swaps in the saved
     * arrays.
     */
    var cardPoints = intArrayOf(0, 0)
        private set
    var announcePoints = intArrayOf(0, 0)
        private set
    var contreCounts = intArrayOf(0, 0)
        private set
    /**
     * Running totals across rounds; settleRoundScores adds roundResult to them and compares them
     * with the rules' targetPoints to decide whether the game is over.
     */
    var totalScores = intArrayOf(0, 0)
        private set
    var beloteFlags = booleanArrayOf(false, false)
        private set

    /// Tricks of the current round, four cards each.
    var tricks = arrayListOf<ArrayList<ScoredCard>>()
        /**
         * addTrick appends to it in a rotated seat order; startGame and loadState start it as an
         * empty list.
         */
        private set

    /// Integer lists restored from a save.
    var trickIndices = arrayListOf<ArrayList<Int>>()
        /**
         * loadState appends each saved list here without emptying it first.
         */
        private set

    /**
     * In settleRoundScores this is both the total the bidding team must reach and the bonus added
     * when it does; startRound resets it to 0.
     */
    var roundBonus: Int = 0
    /**
     * 0 leaves scoring unscaled; above 0, settleRoundScores multiplies by (multiplier + 1), so 1
     * doubles and 2 triples.
     */
    var multiplier: Int = 0
    var ixdazaLevel: Int = 0

    /// Round result, one entry per team.
    var roundResult = intArrayOf(0, 0)

    var acceptingPlays = true
    /**
     * -1 means no bidding team yet. settleRoundScores uses the team 0 branch only when this is 0,
     * so -1 is scored as team 1; loadState sets it to the bidder's seat % 2.
     */
    var announceTeam: Int = -1
    /**
     * Seat indices, -1 meaning none; startRound resets all three and loadState restores them from
     * the save.
     */
    var bidderIndex: Int = -1
    var firstAnnouncer: Int = -1
    var secondAnnouncer: Int = -1
    /**
     * One announce list per seat, read by resolveBestAnnounce; startRound replaces the first
     * playerCount lists with new empty ones.
     */
    var roundAnnounces = arrayListOf(arrayListOf<Announce>(), arrayListOf(), arrayListOf(), arrayListOf())
        private set
    /**
     * Makes resolveBestAnnounce credit announce points at most once per round; startRound clears
     * it.
     */
    private var announcesResolved: Boolean = false

    /**
     * Hands the pending announcement and the choice to seat 0's player, then clears it from the
     * view model; the clear runs even when there is no announcement or no GamePlayer at seat 0.
     */
    fun applyAnnounce(accepted: Boolean) {
        val game = Game.instance
        val vm = game.viewModel as? GameViewModelImpl
        vm?.announcement?.value?.let { current ->
            (players.firstOrNull() as? GamePlayer)?.confirmAnnounce(current, accepted)
        }
        vm?.announcement?.value = null
    }

    /**
     * Bids of 250 and 500 are shown as localized words, any other value as its number, e.g. 120
     * gives "120".
     */
    fun describeBid(bid: Int): String = when (bid) {
        250 -> AppViewModel.instance.context.getString(R.string.CAPOT)
        500 -> AppViewModel.instance.context.getString(R.string.GENERALE)
        else -> bid.toString()
    }

    /**
     * True when at least two other players have a strictly lower score. With scores 10, 5, 3 and
     * 20 and index 0, the players with 5 and 3 count, so the result is true; index 1 gives only
     * one and false.
     */
    override fun hasPriority(index: Int): Boolean {
        val score = players[index].score
        val priorityCount = players.count { p -> p.score < score && p.position != index }
        return priorityCount >= 2
    }

    /**
     * Tournament games, and ruleset 0 in any game, give "ixdaza2"; otherwise ruleset 1 gives
     * "contree" and any other value "coinchesa".
     */
    override fun getRulesetName(tournament: Boolean): String {
        val ruleset = RulesHolder.instance.ruleset
        if (ruleset != 0 && !tournament) {
            if (ruleset == 1) return "contree"
            return "coinchesa"
        }
        return "ixdaza2"
    }

    override fun performSendEvent(event: GameAction, next: ArrayList<Int>, delay: Double) {
        // The base class handles the event first; the rest only builds and sends the server
        // message.
        super.performSendEvent(event, next, delay)
        println("DEBUG_MULTI performSendEvent: ${event.label()}")
        val message = hashMapOf<String, Any?>()
        val cardIntList = event.cards.map { card -> card.cardId() }
        message["index"] = event.index ?: 0
        message["next"] = next
        // The delay arrives in milliseconds and is sent as whole seconds, truncated: 1500 becomes
        // 1. The default delay is left out of the message.
        if (delay != defaultDelay) {
            message["nextDelay"] = (delay / 1000).toInt()
        }
        // Actions of seats other than 0 carry the server id of the player in that seat under "ia";
        // seat 0's own actions do not.
        if (event.player != 0) {
            val serverIdx = localToServer(event.player)
            message["ia"] = serverPlayers[serverIdx].id
        }
        // A play sends only the id of the first card of the event; announces below send every card
        // id.
        if (event.type == ActionType.Play) {
            message["card"] = cardIntList[0]
            Logger.instance.log("send play $message", LogLevel.Normal)
            if (debugEnabled) println("send play ${players[event.player].name}")
            Game.instance.sendMessage(MessageType.Play, message = message)
        } else if (event.type == ActionType.Ready) {
            Game.instance.sendMessage(MessageType.Ready, message = message)
            if (debugEnabled) println("send ready ${players[event.player].name}")
        } else if (event.type == ActionType.Take) {
            message["color"] = event.color
            Logger.instance.log("send take $message", LogLevel.Normal)
            if (debugEnabled) println("send swap ${players[event.player].name}")
            Game.instance.sendMessage(MessageType.Take, message = message)
        } else if (event.type == ActionType.Announce) {
            val sendingCards = event.cards.map { card -> card.cardId() }
            message["cards"] = sendingCards
            message["color"] = event.color
            Game.instance.sendMessage(MessageType.Announce, message = message)
        }
    }

    /** Compare team totals from a player's perspective: +2 winning, -1 losing, 1 tied. */
    fun compareTeamTotals(playerIndex: Int): Int {
        // Team comes from seat parity, so seat 3 with totals 300 for team 0 and 410 for team 1
        // compares 410 with 300 and returns 2.
        val myTeam = playerIndex % 2
        val theirTeam = (myTeam + 1) % 2
        val myScore = totalScores[myTeam]
        val theirScore = totalScores[theirTeam]
        return when {
            myScore > theirScore -> 2
            myScore < theirScore -> -1
            else -> 1
        }
    }

    /** Only player actions are forwarded; other events are dropped. */
    override fun sendEvent(event: GameAction) {
        // Play, Ready, Take and Announce go on to the base sendEvent, and then performSendEvent;
        // every other type returns here without being sent.
        when (event.type) {
            ActionType.Play, ActionType.Ready, ActionType.Take, ActionType.Announce -> println("DEBUG_MULTI sendEvent ${event.label()}")
            else -> {
                println("DEBUG_MULTI sendEvent not sent: ${event.label()}")
                return
            }
        }
        super.sendEvent(event)
    }

    /**
     * Clears the pending announcement without passing a choice to seat 0, unlike applyAnnounce.
     */
    fun clearAnnounceState() {
        val vm = Game.instance.viewModel as? GameViewModelImpl
        vm?.announcement?.value = null
    }

    override fun startRound() {
        // Without players there are no hands to deal, so nothing is reset either.
        if (players.isEmpty()) return

        val game = Game.instance
        stateMachine.setState(DealState())

        AppSettings.current().addToStat("NUMBER_DEAL_PLAYED")
        trumpSuit = null
        // The dealer moves one seat and the first player sits after it: dealer 3 with four players
        // becomes 0, and currentPlayer becomes 1.
        dealer = (dealer + 1) % playerCount
        currentPlayer = (dealer + 1) % playerCount

        startPlayer = pickStartPlayer()
        playedCards.clear()
        acceptingPlays = true
        roundBonus = 0
        multiplier = 0
        bidderIndex = -1
        firstAnnouncer = -1
        secondAnnouncer = -1
        ixdazaLevel = 0
        announceTeam = -1

        // The deal uses the new dealer, so the rotation above must come first. Each hand goes to
        // the player at the same index, and every player must be a GamePlayer or the cast throws.
        hands = game.cardTable.createDeal(playerCount, dealer, 0)

        for (i in hands.indices) {
            val player = players[i] as GamePlayer
            player.dealHand(hands[i] as Hand)
            player.setRoundIndex(0)
        }

        distributeCards()

        val vm = Game.instance.viewModel
        vm?.reset()

        // Points and belote flags are not touched here; settleRoundScores cleared them at the end
        // of the last round.
        for (i in 0 until playerCount) {
            roundAnnounces[i] = arrayListOf()
        }
        announcesResolved = false

        // The board shows zero round and announce points next to each team's running total.
        if (game.viewModel != null) {
            (game.viewModel as GameViewModelImpl).updateScoreTeam0(0, 0, totalScores[0], 0)
            (game.viewModel as GameViewModelImpl).updateScoreTeam1(0, 0, totalScores[1], 0)
        }
    }

    // -- Mutators --

    fun setCurrentAnnounce(announce: Announce) {
        (Game.instance.viewModel as? GameViewModelImpl)?.announcement?.value = announce
    }

    /**
     * A DealReady action is queued only while no deal is pending, so repeated calls do not stack
     * up deals.
     */
    override fun requestDealReady() {
        if (!isDealPending) {
            enqueueAction(GameAction(ActionType.DealReady))
        }
    }

    override fun sendReady() {
        // The phase is changed before queuing, so a second call in the same turn finds another
        // phase and queues nothing.
        if (phase != Phase.PlayerReady) return
        phase = Phase.None
        enqueueAction(GameAction(ActionType.Ready, 0))
    }

    override fun copyGame(): Deal {
        // The base copy runs, but its result is not returned; the new instance carries none of
        // this object's state.
        super.copyGame()
        return MultiplayerIxdazaGame()
    }

    // -- Server sync --

    fun sendRoundEnd() {
        // Nothing is reported before a round has started.
        if (!roundStarted) return

        val rawScores = arrayListOf<Int>()
        val checks = arrayListOf<Int>()

        // For each local seat: the 2, -1 or 1 outcome from compareTeamTotals and that seat's team
        // total.
        for (i in 0 until players.size) {
            rawScores.add(compareTeamTotals(i))
            checks.add(totalScores[i % 2])
        }

        val scores = arrayListOf<Map<String, Any?>>()

        // Friendly games send the End message with an empty scores list.
        if (Game.instance.mode != GameMode.Friendly) {
            var index = 0
            // serverPlayers is in server order, so each entry's local seat is found with
            // serverToLocal before reading the seat lists.
            for (player in serverPlayers) {
                val target = rawScores[serverToLocal(index)]
                val amount = checks[serverToLocal(index)]
                val points = hashMapOf<String, Any?>("player_id" to player.id, "tournament_score" to amount)
                points["score"] = target
                scores.add(points)

                if (player.id == myself.id) {
                    val current = player.score
                    // The local player's shown score moves by the outcome but never below 0: a
                    // score of 0 with -1 stays 0.
                    val updated = maxOf(0, current + rawScores[serverToLocal(index)])
                    AppViewModel.instance.player.value?.score = updated
                }
                index += 1
            }
        }

        Logger.instance.log("send end: $rawScores", LogLevel.Normal)
        Game.instance.sendMessage(MessageType.End, message = hashMapOf("scores" to scores))
    }

    fun settleRoundScores(): Boolean {
        // results and roundResult are the same array, so writes through either name land in
        // roundResult.
        val results = intArrayOf(0, 0)
        roundResult = results

        val team0Total = cardPoints[0] + announcePoints[0]
        val team1Total = cardPoints[1] + announcePoints[1]
        val rules = Game.instance.rules as IxdazaRules

        val bidMade: Boolean
        if (announceTeam == 0) {
            // The bid is made when the bidders' card and announce points reach roundBonus and
            // their card points alone are at least 82. Card points 90, announces 20 and roundBonus
            // 100 give 110, so team 0 makes it.
            if (team0Total >= roundBonus && cardPoints[0] >= 82) {
                bidMade = true
                if (multiplier > 0) {
                    // With multiplier 1 in the example above, this gives (110 + 100) * 2 = 420,
                    // and the other formula 110 + 100 * 2 = 310; the defenders keep only their
                    // announce points.
                    if (rules.isSansAtoutAllowed) {
                        roundResult[0] = (team0Total + roundBonus) * (multiplier + 1)
                    } else {
                        roundResult[0] = team0Total + roundBonus * (multiplier + 1)
                    }
                    roundResult[1] = announcePoints[1]
                } else {
                    // With no multiplier: 110 + 100 = 210 for the bidders, and the defenders keep
                    // their own card and announce points.
                    results[0] = team0Total + roundBonus
                    results[1] = team1Total
                }
            } else {
                // A failed bid: the bidders' announce points lose 20 for each count in
                // contreCounts, and the bidders are scored exactly 20 per count; the defenders get
                // 162 plus their announces and roundBonus, scaled by the multiplier as above.
                bidMade = false
                announcePoints[0] = announcePoints[0] - contreCounts[0] * 20
                results[0] = contreCounts[0] * 20
                if (rules.isSansAtoutAllowed) {
                    roundResult[1] = (announcePoints[1] + 162 + roundBonus + announcePoints[0]) * (multiplier + 1)
                } else {
                    roundResult[1] = announcePoints[1] + 162 + roundBonus * (multiplier + 1)
                }
            }
        } else {
            // Same rules as the team 0 branch, with the teams swapped.
            if (team1Total >= roundBonus && cardPoints[1] >= 82) {
                bidMade = true
                if (multiplier > 0) {
                    if (rules.isSansAtoutAllowed) {
                        roundResult[1] = (team1Total + roundBonus) * (multiplier + 1)
                    } else {
                        roundResult[1] = team1Total + roundBonus * (multiplier + 1)
                    }
                    roundResult[0] = announcePoints[0]
                } else {
                    results[1] = team1Total + roundBonus
                    results[0] = team0Total
                }
            } else {
                bidMade = false
                announcePoints[1] = announcePoints[1] - contreCounts[1] * 20
                results[1] = contreCounts[1] * 20
                if (rules.isSansAtoutAllowed) {
                    roundResult[0] = (announcePoints[0] + 162 + roundBonus + announcePoints[1]) * (multiplier + 1)
                } else {
                    roundResult[0] = announcePoints[0] + 162 + roundBonus * (multiplier + 1)
                }
            }
        }

        val vm = Game.instance.viewModel as GameViewModelImpl
        // The view is told who bid, the bid value and whether it was made, before totals change.
        vm.showRoundEnd(announceTeam, roundBonus, bidMade)

        // Only team 0's round result is added to the TOTAL_SCORE stat.
        AppSettings.current().addToStat("TOTAL_SCORE", roundResult[0])
        totalScores[0] += roundResult[0]
        totalScores[1] += roundResult[1]

        // Per-round arrays are cleared here, after they were used, so the next round starts at
        // zero without startRound touching them.
        cardPoints[0] = 0
        cardPoints[1] = 0
        beloteFlags[0] = false
        beloteFlags[1] = false
        announcePoints[0] = 0
        announcePoints[1] = 0
        contreCounts[0] = 0
        contreCounts[1] = 0

        // The game ends when either team reaches the target, even if both do in the same round.
        // A won game is counted now, while addToStat still counts (not once the game is over).
        if ((totalScores[0] >= rules.targetPoints || totalScores[1] >= rules.targetPoints) && compareTeamTotals(0) == 2) AppSettings.current().addToStat("GAME_WON")
        // True when either team's total has reached the target, telling the caller the game is
        // over.
        return totalScores[0] >= rules.targetPoints || totalScores[1] >= rules.targetPoints
    }

    fun updateScoreView(roundCompleted: Boolean) {
        val team0Alert: Int
        // The alert is 1 for a team strictly ahead on round card and announce points, otherwise
        // -1. It is 0 while the round runs, and also for the team that is not the bidding one.
        // With announceTeam -1, a tie gives -1 to both teams.
        if (roundCompleted && announceTeam != 1) {
            team0Alert = if (cardPoints[0] + announcePoints[0] > cardPoints[1] + announcePoints[1]) 1 else -1
        } else {
            team0Alert = 0
        }

        val team1Alert: Int
        if (roundCompleted && announceTeam != 0) {
            team1Alert = if (cardPoints[0] + announcePoints[0] < cardPoints[1] + announcePoints[1]) 1 else -1
        } else {
            team1Alert = 0
        }

        val vm = Game.instance.viewModel as GameViewModelImpl
        vm.updateScoreTeam0(cardPoints[0], announcePoints[0], totalScores[0], team0Alert)
        vm.updateScoreTeam1(cardPoints[1], announcePoints[1], totalScores[1], team1Alert)
    }

    fun updatePlayerStates() {
        // The bidder's seat gets the trump ordinal (0 when no trump is set) and the bid, plus role
        // 1 or 2 if it is also an announcer; other seats get trump -1, bonus 0 and their role.
        for (player in players) {
            if (player.position == bidderIndex) {
                val trump = trumpSuit?.ordinal ?: 0
                val role = if (firstAnnouncer == player.position) {
                    1
                } else if (secondAnnouncer == player.position) {
                    2
                } else {
                    0
                }
                (player as GamePlayer).updateSeat(trumpSuit = trump, bonus = roundBonus, role = role)
            } else if (player.position == firstAnnouncer) {
                (player as GamePlayer).updateSeat(trumpSuit = -1, bonus = 0, role = 1)
            } else if (player.position == secondAnnouncer) {
                (player as GamePlayer).updateSeat(trumpSuit = -1, bonus = 0, role = 2)
            } else {
                (player as GamePlayer).updateSeat(trumpSuit = -1, bonus = 0, role = 0)
            }
        }
    }

    override fun startGame(myself: Player, onlinePlayers: ArrayList<Player>, dealer: Int, master: String, gameId: String) {
        // Also counts a played game and a deal in the stats, like a fresh local game in loadState.
        started = true
        this.gameId = gameId

        val game = Game.instance
        val message = "start- seed: ${game.random.seed} - dealer: $dealer - master: $master"
        Logger.instance.flush()
        Logger.instance.log(message, LogLevel.Normal)

        serverPlayers = onlinePlayers
        this.myself = myself
        this.master = master
        isMaster = master == myself.id
        tricks = arrayListOf()

        AppSettings.current().addToStat("NUMBER_DEAL_PLAYED")
        AppSettings.current().addToStat("GAME_PLAYED")

        // myIndex grows by one for each player listed before the local player's id.
        for (p in onlinePlayers) {
            if (p.id == myself.id) break
            myIndex += 1
        }

        // One non-AI opponent is enough to set the multiplayer flag.
        for (p in onlinePlayers) {
            if (!p.ai && p.id != myself.id) {
                multiplayer = true
                break
            }
        }

        // The dealer arrives as a server index and is converted to a local seat before the first
        // player and start seat are worked out from it.
        turnIndex = 1
        seats = game.rules.playerCount
        this.dealer = serverToLocal(dealer)
        currentPlayer = (this.dealer + 1) % 4
        startPlayer = pickStartPlayer()
        dealt = false

        // The deal state is set only when no deal is pending, like requestDealReady.
        if (!isDealPending) {
            stateMachine.setState(DealState())
        }

        hands = game.cardTable.createDeal(playerCount, this.dealer, 0)

        var index = 0
        for (hand in hands) {
            val serverIndex = localToServer(index)
            // Local seat 0 is always Human; other seats follow the server's AI flag for the player
            // at the matching server index.
            val playerType = if (index == 0) {
                PlayerType.Human
            } else if (onlinePlayers[serverIndex].ai) {
                PlayerType.AI
            } else {
                PlayerType.Human
            }

            // Each player takes name, color, picture, country and score from the server entry of
            // its seat, not from the local list order.
            val gamePlayer = GamePlayer(
                position = index,
                players = hands.size,
                name = onlinePlayers[serverIndex].username,
                nameColor = onlinePlayers[serverIndex].usernameColor,
                picture = onlinePlayers[serverIndex].picture,
                countryCode = onlinePlayers[serverIndex].countryCode,
                score = onlinePlayers[serverIndex].score,
                playerType = playerType,
                viewModel = GamePlayerViewModel(),
            )

            gamePlayer.dealHand(hand as Hand)
            this.players.add(gamePlayer)

            if (Game.instance.isOnline()) {
                if (playerType == PlayerType.AI) {
                    var name = ""
                    name += "- AI -"
                }

                val isMasterPlayer = master == onlinePlayers[serverIndex].id
            }
            index += 1
        }
    }

    override fun loadState(state: GameState?) {
        // A save counts only if it is a GameSave marked valid; anything else, including null,
        // starts a fresh game in the else branch.
        val value = (state as? GameSave)?.takeIf { it.isValid }
        val game = Game.instance
        tricks = arrayListOf()
        // Queued states are dropped so neither the restored nor the new game resumes an old state.
        stateMachine.states.clear()

        if (value != null && value.isValid) {
            try {
                dealer = value.dealerIndex
                currentPlayer = value.currentPlayer

                val saveMaxPoints = value.maxPoints
                val rules = game.rules as IxdazaRules
                // The save's target points replace the rules' target, so settleRoundScores ends
                // the game at the saved target.
                rules.targetPoints = saveMaxPoints

                startPlayer = pickStartPlayer()
                totalScores = value.totalScores
                cardPoints = value.cardPoints
                beloteFlags = value.beloteFlags
                announcePoints = value.announcePoints
                contreCounts = value.contreCounts

                // A negative saved trump index means no trump was chosen yet, and trumpSuit stays
                // as it is.
                if (value.currentTrump >= 0) {
                    trumpSuit = Trump.values()[value.currentTrump]
                }

                roundBonus = value.roundBonus
                bidderIndex = value.bidderIndex
                firstAnnouncer = value.firstAnnouncer
                secondAnnouncer = value.secondAnnouncer
                multiplier = value.multiplier
                acceptingPlays = value.acceptingPlays

                for (trickEntry in value.roundHistory) {
                    val cardList = arrayListOf<ScoredCard>()
                    for (cardId in trickEntry) {
                        cardList.add(Game.instance.cardTable.getCard(cardId) as ScoredCard)
                    }
                    tricks.add(cardList)
                }

                // Restore the saved index lists
                for (indexList in value.pointsHistory) {
                    val list = arrayListOf<Int>()
                    for (index in indexList) {
                        list.add(index)
                    }
                    trickIndices.add(list)
                }

                // Hands are rebuilt card by card from saved rank and color indices, not from the
                // card table.
                hands = arrayListOf()
                for (saveHand in value.players) {
                    val hand = Hand()
                    // Every card needs a color, so fewer colors than ranks throws, and the catch
                    // below falls back to a new deal.
                    if (saveHand.handColors.size < saveHand.handValues.size) {
                        throw Exception()
                    }
                    for (j in 0 until saveHand.handValues.size) {
                        val rank = Card.Rank.values()[saveHand.handValues[j]]
                        var colorIndex = saveHand.handColors[j]
                        var isBelote = 0
                        // A color value of 10 or more marks a belote card: 12 becomes suit index 2
                        // with the belote flag set.
                        if (colorIndex >= 10) {
                            colorIndex -= 10
                            isBelote = 1
                        }
                        val suit = Card.Suit.values()[colorIndex]
                        val card = ScoredCard(suit, rank)
                        card.setBelote(isBelote)
                        hand.cards.add(card)
                    }
                    // Without a trump, the hand is given Heart.
                    hand.trump = trumpSuit ?: Trump.Heart
                    hands.add(hand)
                }
            } catch (e: Exception) {
                // Values restored before the failure, such as scores and dealer, stay in place;
                // only the tricks and hands are replaced, with a new deal from the current dealer.
                tricks = arrayListOf()
                hands = game.cardTable.createDeal(playerCount, dealer, 0)
            }
        } else {
            AppSettings.current().addToStat("GAME_PLAYED")
            AppSettings.current().addToStat("NUMBER_DEAL_PLAYED")
            turnIndex = 1
            seats = game.rules.playerCount
            dealer = game.nextDealer(playerCount)
            currentPlayer = (dealer + 1) % playerCount
            stateMachine.setState(DealState())
            hands = game.cardTable.createDeal(playerCount, dealer, 0)
        }

        // Create a player for every hand
        val names = app.prefs.GameSettings.getInstance().getAiNames().toMutableList()
        for (i in hands.indices) {
            val hand = hands[i]
            var playerType: PlayerType = if (i == 0) PlayerType.Human else PlayerType.AI

            // In debug mode every seat, seat 0 included, is played by the AI.
            if (debugMode) playerType = PlayerType.AI

            var name: String
            if (i == 0) {
                name = AppViewModel.instance.context.getString(R.string.ME)
            } else {
                val selectedIndex = (0 until names.size).random()
                name = names[selectedIndex]
                names.removeAt(selectedIndex)
            }

            val gamePlayer = GamePlayer(
                position = i,
                players = hands.size,
                name = name,
                nameColor = "",
                picture = "",
                countryCode = "",
                score = 0,
                playerType = playerType,
                viewModel = GamePlayerViewModel(),
            )

            // Name, score and marriage counts from the save replace the defaults just given.
            if (value != null) {
                gamePlayer.setName(value.players[gamePlayer.position].name)
                gamePlayer.setScore(value.players[gamePlayer.position].score)
                gamePlayer.setMarriageCounts(value.players[gamePlayer.position].marriageCounts)

                // The bidder's seat decides the announcing team and shows the trump
                if (bidderIndex == gamePlayer.position) {
                    // A bidder in seat 2 gives team 0, one in seat 3 team 1.
                    announceTeam = gamePlayer.position % 2
                    gamePlayer.viewModel.trump.value = trumpSuit
                } else if (firstAnnouncer != gamePlayer.position) {
                    gamePlayer.position
                }
            }

            gamePlayer.dealHand(hand as Hand)
            // A round restored in play offers its hands' announces again (only a full hand declares them).
            if (value != null && trumpSuit != null) gamePlayer.handAnnounces = hand.findAnnounces()
            players.add(gamePlayer)
        }

        // A restored save whose seat 0 hand is empty starts a new round; one with cards resumes in
        // the deal state. A fresh game distributes the new deal instead.
        if (value != null) {
            if (hands[0].cards.isEmpty()) {
                startRound()
            } else {
                stateMachine.setState(DealState())
            }
        } else {
            distributeCards()
        }
    }

    // -- Helpers --

    fun addTrick(cards: ArrayList<ScoredCard>, startPlayer: Int) {
        val normalized = arrayListOf<ScoredCard>()
        // If cards are in play order starting with startPlayer, entry i of the stored trick is the
        // card of seat (i + 3) % 4. With startPlayer 1 the offset is 2, giving cards 2, 3, 0, 1.
        val offset = (3 - startPlayer)

        for (i in 0 until 4) {
            normalized.add(cards[(i + offset) % 4])
        }
        tricks.add(normalized)
    }

    fun canAdvance(): Boolean {
        // True before a round starts or once the current trick is done.
        return !roundStarted || isTrickDone
    }

    fun broadcastCards(player: GamePlayer, cards: ArrayList<Card>) {
        // Every player is told, including the one who played the cards.
        for (participant in this.players) {
            participant.onTrickPlayed(player, cards)
        }
    }

    fun resolveBestAnnounce() {
        // Nothing is credited before trump is known, since announce points and their order depend
        // on it.
        val trumpSuit = trumpSuit ?: return
        if (announcesResolved) return
        announcesResolved = true

        var bestAnnounce: Announce? = null
        var bestPlayer = -1
        var bestScore = 0
        var tie = false

        // Per seat: the points of all its announces are summed, and its best announce is the one
        // that compares higher than every earlier one.
        for (i in 0 until playerCount) {
            if (this.roundAnnounces[i].isEmpty()) continue
            var localBest: Announce? = null
            var localScore = 0
            for (a in this.roundAnnounces[i]) {
                localScore += a.points(trumpSuit)
                if (a.compareWith(localBest, trumpSuit) == 1) localBest = a
            }
            // A seat beating the leader takes the lead and clears any tie. An equal best counts as
            // a tie unless the seat is two seats after the leader, its partner.
            val cmp = if (localBest != null) localBest.compareWith(bestAnnounce, trumpSuit) else 0
            when (cmp) {
                1 -> { bestAnnounce = localBest; bestPlayer = i; bestScore = localScore; tie = false }
                0 -> { if (i != bestPlayer + 2) tie = true }
            }
        }
        // No announces at all leaves the points unchanged.
        if (bestAnnounce == null) return

        var teamScore = bestScore
        // On a tie, neither team scores; only the draw message is shown.
        if (tie) {
            Game.instance.viewModel?.message?.value = AppViewModel.instance.context.getString(R.string.ANNOUNCE_DRAW)
            Game.instance.viewModel?.refreshAnnouncement()
        } else {
            // The winner's team gets the winner's announces plus all of its partner's: 50 for seat
            // 1 and 20 for seat 3 gives team 1 70 points.
            for (a in this.roundAnnounces[(bestPlayer + 2) % 4]) teamScore += a.points(trumpSuit)
            val team = bestPlayer % 2
            announcePoints[team] += teamScore
            Game.instance.viewModel?.message?.value = AppViewModel.instance.context.getString(
                if (team == 0) R.string.ANNOUNCE_SCORE_YOUR else R.string.ANNOUNCE_SCORE_OTHER,
                teamScore
            )
            Game.instance.viewModel?.refreshAnnouncement()
            updateScoreView(false)
        }
    }


    // -- Names the states, the save and the board read --

    val teamScore: IntArray get() = totalScores
    /**
     * These getters return the fields' own arrays and lists, not copies, so changes made through
     * them change this game's state.
     */
    val teamRoundScore: IntArray get() = cardPoints
    val teamRoundAnnounce: IntArray get() = announcePoints
    val teamNbBelotes: IntArray get() = contreCounts
    val teamRoundMadeTrick: BooleanArray get() = beloteFlags
    val currentTrump: Trump? get() = trumpSuit
    val currentTakeValue: Int get() = roundBonus
    val currentTakePlayer: Int get() = bidderIndex
    val ixdazaPlayer: Int get() = firstAnnouncer
    val surcoinchePlayer: Int get() = secondAnnouncer
    val roundHistory: ArrayList<ArrayList<ScoredCard>> get() = tricks
    val pointsHistory: ArrayList<ArrayList<Int>> get() = trickIndices
    /**
     * The JVM names are set because a property named isAcceptingPlays would get a setter named
     * setAcceptingPlays, the same as the setter of acceptingPlays.
     */
    var isAcceptingPlays: Boolean
        @JvmName("acceptingPlaysValue") get() = acceptingPlays
        @JvmName("acceptingPlaysValue") set(value) { acceptingPlays = value }

    /**
     * The property ixdazaLevel already has a JVM setter named setIxdazaLevel, so this function
     * needs another JVM name.
     */
    @JvmName("changeIxdazaLevel")
    fun setIxdazaLevel(level: Int) {
        ixdazaLevel = level
    }

    /** Seat 0's legal cards when it is its turn to play, else none. */
    override fun playableCards(): ArrayList<Card> {
        // Empty without trump, outside the play state, or when the player in turn is not seat 0;
        // otherwise the cards that hand.canPlay allows against the cards already played.
        val trump = trumpSuit ?: return arrayListOf()
        val state = stateMachine.current as? game.state.GameStatePlay ?: return arrayListOf()
        if (state.player.position != 0) return arrayListOf()
        val hand = players[0].hand as Hand
        return ArrayList(hand.cards.filter { hand.canPlay(it as ScoredCard, playedCards, trump) })
    }

    /** Bidding is over (or the round is): the announces and belotes of each hand are found and the local game saved. */
    override fun dealCards() {
        // Each hand's announces and marriages are worked out from its current cards; without
        // trump, marriages are counted for Heart.
        for (player in players) {
            (player as GamePlayer).handAnnounces = (player.hand as Hand).findAnnounces()
            player.countMarriages(trumpSuit ?: Trump.Heart)
        }
        Game.instance.saveGame()
    }

    /** After each trick the table is cleared and the local game saved. */
    override fun finishRound() {
        // The clear-table sound plays, then the local game is saved.
        app.core.SoundPlayer.instance.playClearTable()
        Game.instance.saveGame()
    }

    /**
     * Only seat 0's progress indicator is turned off.
     */
    override fun resetPlays() {
        (players[0] as GamePlayer).viewModel.setProgress(false, 0)
    }

    override fun closeAcceptingPlays() {
        // The state machine is emptied before queued actions are cleared.
        stateMachine.setState(null)
        clearActions()
    }
}
