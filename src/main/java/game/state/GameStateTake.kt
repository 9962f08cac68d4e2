/*
 * Runs one seat's turn in the bidding phase as a state of the game's state machine. enter prompts
 * the seat, executeEvent decodes the chosen take into an action code and a detail and broadcasts
 * it, and exit applies that code to the shared GameDeal. Each finished turn does one of three
 * things: it hands off to a new GameStateTake for the next seat, ends bidding by dealing and
 * moving to the play state, or clears the machine for a redeal. Fast mode skips the UI delays and
 * runs these steps at once.
 */
package game.state

import androidx.lifecycle.viewModelScope
import app.core.AnalyticsLogger as Analytics
import app.core.LogLevel
import engine.ActionType
import tb.Clock
import game.Game
import engine.GameAction
import engine.GameState
import gameboard.GameBoardViewModel
import game.state.GameStatePlay as PlayState
import gameboard.GameViewModelImpl as GameViewModel
import ixdaza.game.PlayerType
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.Hand
import app.ixdaza.multiplayer.Trump
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GameStateTake(private var player: GamePlayer) : GameState() {
    /**
     * Decoded take code from the last event: -1 is a pass, -2 and -3 are special codes, and 0 or
     * more indexes Trump.values(). It stays -1 until executeEvent runs.
     */
    private var action = -1
    /**
     * Remainder part of the event value; exit copies it into deal.roundBonus when a trump is
     * chosen.
     */
    private var detail = -1

    override val activePlayers: ArrayList<Int> get() = arrayListOf(player.position)
    /**
     * 30000.0, handed to deal.startTimer only when seat 0 is prompted.
     */
    override val timeout: Double get() = 30 * 1000.0

    //accept take events only for the assigned player
    override fun accepts(event: GameAction): Boolean {
        return event.type == ActionType.Take && event.playerIndex == player.position
    }

    override fun describe(): String {
        return "State: GameStateTake - ${player.name}"
    }

    override fun enter() {
        val deal = (Game.instance().deal as GameDeal)
        val gameVm = Game.instance().gameViewModel as GameViewModel
        gameVm.refreshBoard()

        // An AI seat with an open, advanceable round plays at once and skips both the prompt and
        // checkCompletion.
        if (!deal.isRoundOver() && deal.canAdvance() && player.type == PlayerType.AI) {
            playAutomatically(true)
            return
        }

        // In fast mode no prompt or timer is shown, but checkCompletion still runs.
        if (!deal.isFastMode()) {
            if (player.position == 0) {
                deal.startTimer(timeout)
                gameVm.playerTurn.value = true
                gameVm.takeControlsVisible.value = true
                player.bid(deal.timeout, deal.canAdvance())
            } else {
                gameVm.playerTurn.value = false
                // Other seats bid against a deadline 10000 after now instead of the deal timer.
                player.bid(Clock.now() + 10000, deal.canAdvance())
            }
        }

        checkCompletion()
    }

    /**
     * Ends bidding: the seat after the dealer leads, cards are dealt, seat 0's hand is sorted by
     * trump, and the machine moves to the play state. deal.trumpSuit must already be set, or the
     * !! below throws.
     */
    private fun takeTurnDone() {
        val deal = (Game.instance().deal as GameDeal)

        deal.currentIndex = (deal.dealerIndex + 1) % 4
        deal.dealCards()
        deal.players.forEach {
            val p = it as GamePlayer
            if (deal.isFastMode()) {
                p.viewModel.hideMessage(0)
            } else {
                p.viewModel.hideMessage(1500)
            }
        }

        ((deal.players[0] as GamePlayer).hand as Hand).sortFor(deal.trumpSuit!!)

        val isFast = deal.isFastMode()
        if (!isFast) {
            (Game.instance().boardViewModel as GameBoardViewModel).refreshHand(animate = false)
        }
        deal.updateScoreView(false)
        if (deal.isFastMode()) {
            val next = PlayState(deal.players[deal.currentIndex] as GamePlayer)
            machine?.transition(this, next)
        } else {
            // The delayed transition holds only a weak reference, so a state that has been
            // collected by then does not transition.
            val weakRef = WeakReference(this)
            Game.instance().gameViewModel?.viewModelScope?.launch {
                delay(1000)
                weakRef.get()?.let {
                    val next = PlayState(deal.players[deal.currentIndex] as GamePlayer)
                    it.machine?.transition(it, next)
                }
            }
        }
        // Set right away, even when the transition itself waits 1000.
        Game.instance().gameViewModel?.hud?.turnIndicator?.value = true
    }

    override fun executeEvent(event: GameAction) {
        val deal = (Game.instance().deal as GameDeal)
        // A value of 2045 gives action 2 and detail 45.
        if (event.value >= 0) {
            action = event.value / 1000
            detail = event.value % 1000
        } else {
            // Kotlin division truncates toward zero, so -2000 gives action -2; detail keeps its
            // previous value.
            action = event.value / 1000
        }

        player.viewModel.showAnnouncement(action, detail)
        player.viewModel.updateStatus(false, player.position)

        if (player.position == 0) {
            deal.resetPlays()
        }

        // Kept on the player; a -3 take or a switchTurn skip later resets it to -1.
        player.lastTakeIndex = action
        player.pendingValue = detail

        deal.players.forEach {
            (it as GamePlayer).notifyPlayerScore(player, action, detail)
        }

        if (player.position == 0) {
            val gameVm = Game.instance().gameViewModel as GameViewModel
            gameVm.takeControlsVisible.value = false
        }

        // Gives the announcement 200 to show before exit applies the take.
        if (!deal.isFastMode()) {
            Game.instance().gameViewModel?.viewModelScope?.launch {
                delay(200)
                exit()
            }
        } else {
            exit()
        }
    }

    override fun onEventReceived(event: GameAction) {
        // Re-enters when the deal is open and the event is for this seat, or when an event with
        // value 0 arrives while this seat is AI.
        if (Game.instance().deal.isOpen() && (player.position == event.playerIndex || (event.value == 0 && player.type == PlayerType.AI))) {
            enter()
        }
    }

    override fun onTimeout() {
        // Only seat 0's timeout acts; it hides the controls and passes for that player.
        if (player.position == 0) {
            Analytics.instance.log("AFK autotake", LogLevel.Normal)
            val vm = Game.instance().gameViewModel as GameViewModel
            vm.takeControlsVisible.value = false
            player.pass()
        }
    }

    fun exit() {
        val deal = (Game.instance().deal as GameDeal)
        // Seats wrap around, so seat 3 is followed by seat 0.
        val nextIndex = (player.position + 1) % 4
        val isIxdazaNext = nextIndex == deal.ixdazaLevel
        val vm = Game.instance().gameViewModel as GameViewModel
        vm.playerTurn.value = false
        vm.pendingCards().clear()

        // The next seat is the one that set ixdazaLevel, no round bonus was set, and this player
        // passed. The round is redealt: the deal is handed to the seat two after the dealer, and
        // the machine is left with no current state.
        if (isIxdazaNext && deal.roundBonus == 0 && action == -1) {
            deal.currentIndex = (deal.dealerIndex + 1) % 4
            deal.players.forEach {
                if (deal.isFastMode()) {
                    (it as GamePlayer).viewModel.hideMessage(0)
                } else {
                    (it as GamePlayer).viewModel.hideMessage(1000)
                }
            }

            // Only the seat two after the dealer is asked, with a 30000.0 limit.
            deal.requestBid(arrayListOf((deal.dealerIndex + 2) % 4), 30000.0)
            // Clearing the machine's state before startRound keeps this state from handling later
            // events.
            machine?.transition(this, null)

            // endTrick always runs before startRound; outside fast mode they are spaced 1500 and
            // 500 apart.
            if (deal.isFastMode()) {
                vm.endTrick()
                deal.startRound()
            } else {
                Game.instance().gameViewModel?.viewModelScope?.launch {
                    delay(1500)
                    (Game.instance().gameViewModel as GameViewModel).endTrick()
                    delay(500)
                    deal.startRound()
                }
            }
        } else if (action == -1) {
            // A pass that reaches back to the ixdazaLevel seat ends bidding. Otherwise the turn
            // moves to the next seat.
            if (isIxdazaNext) {
                takeTurnDone()
            } else {
                switchTurn(nextIndex)
            }
        } else if (action == -2) {
            deal.players.forEach {
                if (it != player) {
                    if (deal.isFastMode()) {
                        (it as GamePlayer).viewModel.hideMessage(0)
                    } else {
                        (it as GamePlayer).viewModel.hideMessage(200)
                    }
                }
            }
            // Code -2 moves ixdazaLevel to this player and sets multiplier 1. In switchTurn,
            // multiplier 1 skips a seat outside the bidder's team.
            deal.ixdazaLevel = player.position
            deal.firstAnnouncer = player.position
            deal.multiplier = 1
            switchTurn(nextIndex)
        } else if (action == -3) {
            deal.players.forEach {
                if (it != player) {
                    if (deal.isFastMode()) {
                        (it as GamePlayer).viewModel.hideMessage(0)
                    } else {
                        (it as GamePlayer).viewModel.hideMessage(200)
                    }
                }
                (it as GamePlayer).lastTakeIndex = -1
            }
            // Code -3 clears lastTakeIndex on every player, this one included, and ends bidding at
            // once with multiplier 3.
            deal.secondAnnouncer = player.position
            deal.multiplier = 3
            takeTurnDone()
        } else {
            deal.players.forEach {
                if (it != player) {
                    if (deal.isFastMode()) {
                        (it as GamePlayer).viewModel.hideMessage(0)
                    } else {
                        (it as GamePlayer).viewModel.hideMessage(200)
                    }
                }
            }
            // A trump take makes this seat the bidder and the new ixdazaLevel seat. For example,
            // action 2 from seat 3 picks Trump.values()[2] and sets announceTeam to 1.
            deal.bidderIndex = player.position
            deal.ixdazaLevel = player.position
            deal.trumpSuit = Trump.values()[action]
            deal.announceTeam = player.position % 2
            deal.roundBonus = detail
            switchTurn(nextIndex)
        }

        // Runs after every branch. In the delayed redeal it runs before startRound.
        deal.updatePlayerStates()
    }

    /**
     * Moves the turn to index and starts a new take state there. With bidder seat 1 and multiplier
     * 1, index 2 has team 0, so seat 2 is marked -1 and seat 3 takes the turn. At most one seat is
     * skipped.
     */
    private fun switchTurn(index: Int) {
        val deal = (Game.instance().deal as GameDeal)
        deal.currentIndex = index
        //with multiplier 1, skip a player outside the bidder's team
        if (deal.multiplier == 1 && deal.currentIndex % 2 != deal.bidderIndex % 2) {
            (deal.players[deal.currentIndex] as GamePlayer).lastTakeIndex = -1
            deal.currentIndex = (deal.currentIndex + 1) % 4
        }
        val next = GameStateTake(deal.players[deal.currentIndex] as GamePlayer)
        machine?.transition(this, next)
    }
}
