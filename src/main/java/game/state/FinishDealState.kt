/*
 * Runs the pause after a deal ends, where every awaited seat must send Ready before play moves on.
 * On entry, the round's points are settled and the turn counter advances. The finished round's two
 * result values are then appended to trickIndices, the trick list is cleared, and the phase
 * becomes PlayerReady. When the round is over, a result sound, network teardown and a delayed end
 * screen follow. The shared state is pendingPlayers: accepts lets through only Ready actions from
 * seats still in it, onPlayerReady removes them, and cancelDeal moves the machine on once it is
 * empty, while onTimeout, a host coroutine and readyAiPlayers confirm seat 0 or AI seats
 * automatically.
 */
package game.state

import androidx.lifecycle.viewModelScope
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.core.SoundPlayer
import app.core.AnalyticsLogger
import app.core.InterstitialAdManager
import app.core.LogLevel
import app.core.RulesHolder
import app.network.SocketService as GameSocket
import app.prefs.DelayCalculator
import app.ui.AppViewModel
import ixdaza.game.PlayerType
import com.velteno.ixdaza.R
import gameboard.GameViewModelImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import engine.ActionType
import game.Game
import engine.GameAction
import engine.GameState
import engine.Phase

internal class FinishDealState(thrownHand: Boolean): GameState() {

    /**
     * Seats whose Ready is still awaited; within this class only onPlayerReady removes entries, so
     * an empty list means every awaited seat has confirmed.
     */
    private var pendingPlayers: ArrayList<Int> = ArrayList()
    private var handThrown = false

    init {
        var deal = Game.getInstance().deal

        this.handThrown = thrownHand

        // Multiplayer waits on each human seat, so for humanSeats of size 2 the list gets
        // getHumanSeat(0) and getHumanSeat(1); a single-player deal waits only on seat 0.
        if (deal.isMultiplayer) {
            for (i in 0..<deal.humanSeats.size) {
                pendingPlayers.add(deal.getHumanSeat(i))
            }
        } else {
            pendingPlayers.add(0)
        }
    }

    /**
     * Handles entry when the deal is already complete, with the same bookkeeping as onEnter but
     * without dealing cards or resetting lastTakeIndex; an ongoing round only calls proceed, an
     * ended one tears down the session and schedules the end screen.
     */
    private fun finishDeal() {
        val game = Game.getInstance().deal as MultiplayerIxdazaGame

        game.roundPoints = game.settleRoundScores()
        game.turnCount++

        if (game.isRoundOver) {
            stateMachine()?.transition(this, null)
        }

        for (player in game.players) {
            (player as GamePlayer).viewModel.endRound().value = null
        }

        // A fresh list holds the two roundResult values, so trickIndices keeps them whatever is
        // later assigned to roundResult, such as the 0, 0 written by cancelDeal.
        val list = ArrayList<Int>()

        list.add(game.roundResult[0])
        list.add(game.roundResult[1])

        game.trickIndices.add(list)
        game.tricks.clear()

        game.phase = Phase.PlayerReady

        (Game.getInstance().gameViewModel as GameViewModelImpl).hasMelds.value = false

        // Teardown happens at once, while the end screen waits 2000 ms in the coroutine below.
        if (game.isRoundOver) {
            game.sendRoundEnd()
            Game.getInstance().gameViewModel?.busy()?.value = false
            RulesHolder.getInstance().setLastHost(null)
            RulesHolder.getInstance().setLastHostPrivate(null)
            game.closeAcceptingPlays()
            GameSocket.getInstance().clearListener()

            // The weak reference lets the coroutine quit if this state has been collected by the
            // time the delay ends; running in viewModelScope also cancels it when the view model
            // is cleared.
            val callback = WeakReference(this)

            Game.getInstance().gameViewModel?.viewModelScope?.launch {
                delay(2000L)
                val finishState = callback.get() ?: return@launch

                val ads = InterstitialAdManager.getInstance()

                if (!ads.isCooldownActive() && ads.isInterstitialReady()) {
                    ads.showInterstitial()
                }

                // The host gets the waiting flag, other devices the game-over flag.
                if (Game.getInstance().settings.isHost) {
                    Game.getInstance().gameViewModel?.waiting()?.value = true
                } else {
                    Game.getInstance().gameViewModel?.gameOver()?.value = true
                }

                finishState.proceed()

                stateMachine()?.transition(finishState, null)
            }
        } else {
            proceed()
        }
    }

    // ==================== Events ====================

    override fun onEnter() {
        // A complete deal is handed to finishDeal; otherwise the next deal is prepared here.
        val game = Game.getInstance().deal as MultiplayerIxdazaGame

        if (game.isDealComplete) {
            finishDeal()
            return
        }

        game.roundPoints = game.settleRoundScores()
        game.turnCount++

        if (game.isMultiplayer) {
            // AI seats are confirmed at once, so only humans are left to wait for.
            readyAiPlayers()
        }

        var list = ArrayList<Int>()

        for (player in game.players) {
            val gamePlayer = player as GamePlayer
            gamePlayer.viewModel.endRound().value = null
            // lastTakeIndex is reset to -1 for every player before the next deal.
            gamePlayer.lastTakeIndex = -1
        }

        list.add(game.roundResult[0])
        list.add(game.roundResult[1])

        game.trickIndices.add(list)
        game.tricks.clear()

        game.phase = Phase.PlayerReady

        (Game.getInstance().gameViewModel as GameViewModelImpl).hasMelds.value = false

        // Single-player deals the next hand directly; multiplayer schedules the start instead.
        if (!game.isMultiplayer) {
            game.dealCards()
        } else {
            game.scheduleStart()
        }

        if (!game.isRoundOver) {
            Game.getInstance().gameViewModel?.gameOver()?.value = true

            val ads = InterstitialAdManager.getInstance()

            // Non-host devices only, and only on every third turn: turnCount 3, 6 or 9 qualifies,
            // 4 or 5 does not; the cooldown and readiness checks must also pass.
            if (!ads.isCooldownActive() && ads.isInterstitialReady() && !Game.getInstance().settings.isHost && game.turnCount % 3 == 0) {
                ads.showInterstitial()
            }

            if (Game.getInstance().settings.isHost) {

                val reference = WeakReference(this)

                Game.getInstance().gameViewModel?.viewModelScope?.launch {

                    // The host auto-confirms seat 0 after a delay that DelayCalculator scales from
                    // 8.0.
                    val delay = DelayCalculator.scaledDelay(8.0)

                    delay(delay)

                    val state = reference.get() ?: return@launch

                    // If seat 0 has already confirmed, nothing is sent, so no second Ready is
                    // dispatched for it.
                    if (!state.getPendingPlayers().contains(0)) {
                        return@launch
                    }

                    // The phase check skips the dispatch once the deal has left PlayerReady;
                    // setting None first keeps a later pass of this check from firing again.
                    if (game.phase == Phase.PlayerReady) {
                        game.phase = Phase.None
                        Game.getInstance().gameViewModel?.gameOver()?.value = false
                        game.dispatchAction(GameAction(ActionType.Ready, 0))
                    }
                }
            }

            // proceed runs right away; the coroutine above acts only after its delay.
            proceed()
            return
        }

        // The game is over: won or lost, it is heard.
        if (game.compareTeamTotals(0) == 2) SoundPlayer.instance.playSuccess() else SoundPlayer.instance.playFailure()

        // Multiplayer sessions are torn down now; as in finishDeal, the end screen comes 2000 ms
        // later.
        if (game.isMultiplayer) {
            game.sendRoundEnd()
            Game.getInstance().gameViewModel?.busy()?.value = false
            RulesHolder.getInstance().setLastHost(null)
            RulesHolder.getInstance().setLastHostPrivate(null)
            game.closeAcceptingPlays()
            GameSocket.getInstance().clearListener()
        }

        val callback = WeakReference(this)

        Game.getInstance().gameViewModel?.viewModelScope?.launch {
            delay(2000L)
            val finishState = callback.get() ?: return@launch

            val ads = InterstitialAdManager.getInstance()

            if (!ads.isCooldownActive() && ads.isInterstitialReady()) {
                ads.showInterstitial()
            }

            if (Game.getInstance().settings.isHost) {
                Game.getInstance().gameViewModel?.waiting()?.value = true
            } else {
                Game.getInstance().gameViewModel?.gameOver()?.value = true
            }

            finishState.proceed()

            stateMachine()?.transition(finishState, null)
        }
    }

    /**
     * Confirms seat 0 like the host coroutine but with no phase check, and logs it; nothing
     * happens once seat 0 is no longer pending.
     */
    override fun onTimeout() {
        // The local player did not confirm in time: mark them as ready
        if (pendingPlayers.contains(0)) {
            AnalyticsLogger.getInstance().log("AFK autoready", LogLevel.Normal)
            Game.getInstance().deal.phase = Phase.None
            Game.getInstance().gameViewModel?.gameOver()?.value = false
            Game.getInstance().deal.dispatchAction(GameAction(ActionType.Ready, 0))
        }
    }

    /**
     * Only Ready actions from seats still pending pass, so a second Ready from a seat, or one from
     * a seat never awaited, is rejected.
     */
    override fun accepts(event: GameAction): Boolean {
        return event.actionType == ActionType.Ready && pendingPlayers.contains(event.playerIndex)
    }

    /**
     * Returns the live list, not a copy; the host coroutine in onEnter reads it to see whether
     * seat 0 is still pending.
     */
    fun getPendingPlayers(): ArrayList<Int> = pendingPlayers

    /**
     * Returns a separate list, so callers can change it without touching this state's pending
     * seats.
     */
    override fun copyPendingPlayers(): ArrayList<Int> {
        val copy = arrayListOf<Int>()
        copy.addAll(pendingPlayers)
        return copy
    }

    /**
     * A pending list holding seats 0 and 2 gives the prefix followed by " - " and each of those
     * two players' names; an empty list gives the prefix alone.
     */
    override fun describe(): String {
        var names = ""

        for (player in pendingPlayers) {
            names += " - ${Game.getInstance().deal.players[player].name}"
        }

        return "State: GameStateFinishDeal - waiting" + names
    }

    /**
     * Removes only the first entry matching the seat, then restarts the bid timer and, once no
     * seat is pending, calls cancelDeal.
     */
    override fun onPlayerReady(event: GameAction) {
        for (index in 0..<pendingPlayers.size) {
            if (pendingPlayers[index] == event.playerIndex) {
                pendingPlayers.removeAt(index)
                break
            }
        }

        val deal = Game.getInstance().deal

        // The waiting text appears only when seat 0 confirms an incomplete multiplayer deal while
        // other seats are still pending.
        if (!deal.isDealComplete && event.playerIndex == 0 && deal.isMultiplayer && pendingPlayers.size > 0) {
            Game.getInstance().gameViewModel?.statusText()?.value = AppViewModel.instance.context.getString(R.string.WAITING_OTHERS)
        }

        // The next round's first bidder is two seats after the dealer, with a 30000 timer. For
        // example, dealer 3 gives seat 1.
        deal.startBidTimer(arrayListOf((deal.dealer + 2) % 4), 30000.0)

        // Everyone is ready: start the next round
        if (pendingPlayers.size == 0) {
            cancelDeal()
        }

        // For a complete deal with no cards on the current trick, the deal is ended and seat 0 and
        // AI seats are readied; otherwise the open trick is finished first.
        if (deal.isDealComplete) {
            if (deal.currentTrick.cards.isEmpty()) {
                deal.endDeal()

                if (pendingPlayers.contains(0)) {
                    Game.getInstance().deal.dispatchAction(GameAction(ActionType.Ready, 0))
                }

                readyAiPlayers()
            } else {
                deal.currentTrick.finish()
            }
            return
        }
    }

    /**
     * Resets roundResult to 0, 0, leaves this state through the state machine, then starts the
     * next round; the value endRound returns is not used.
     */
    fun cancelDeal() {
        val deal = Game.getInstance().deal

        (deal as MultiplayerIxdazaGame).roundResult = intArrayOf(0, 0)

        stateMachine()?.transition(this, null)

        Game.getInstance().gameViewModel?.endRound()

        Game.getInstance().deal.startRound()

        return
    }

    /**
     * A change of players may leave an AI in a pending seat, so AI seats are readied again.
     */
    override fun onPlayerChanged(event: GameAction) {
        readyAiPlayers()
    }

    // Sends a ready action for every pending AI player
    private fun readyAiPlayers() {
        // Nothing is sent unless the deal reports it is waiting for players; seat 0 is always
        // skipped, whatever its type.
        val deal = Game.getInstance().deal as MultiplayerIxdazaGame

        if (deal.isWaitingForPlayers) {
            for (playerId in pendingPlayers) {
                if (playerId == 0) continue
                if (deal.players[playerId].type == PlayerType.AI) {
                    deal.dispatchAction(GameAction(ActionType.Ready, playerId))
                }
            }
        }
    }
}
