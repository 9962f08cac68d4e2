/*
 * Resolves a freshly dealt hand and hands control to the next game state. The deal resolves once a
 * DealReady action arrives; an automatic deal dispatches that action itself on entry. The next
 * state depends on whether the deal already has a trump suit. With one, the first player's hand is
 * sorted and play begins; without one, the take state begins and the take messages are cleared.
 */
package game.state

import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.Hand
import app.network.MessageType
import engine.ActionType
import game.Game
import engine.GameAction
import engine.GameState
import gameboard.GameBoardViewModel
import game.state.GameStatePlay as PlayState
import gameboard.GameViewModelImpl as GameViewModel

class DealState : GameState() {

        override fun describe(): String {
            return "State: GameStateDeal"
        }

        override fun stateId(): Int = 0


        override fun enter() {
            prepare()
            val game = Game.instance()
            val ixdazaGame = game.currentDeal()

            // In an automatic deal no outside signal is awaited, so dispatching DealReady here
            // lets the deal resolve at once.
            if (ixdazaGame.isAutomatic()) {
                // Raise the deal-ready event right away.
                ixdazaGame.dispatch(GameAction(ActionType.DealReady))
            }
        }

    /**
     * Only DealReady returns true; every other action type returns false.
     */
    override fun accepts(event: GameAction): Boolean {
        when(event.type) {
            ActionType.DealReady -> {
                return true
            }
            else -> {}
        }
        return false
    }

    /**
     * The event's type is not read here; any event passed in resolves the deal.
     */
    override fun executeEvent(event: GameAction) {
        val self = this
        self.resolveDeal()
    }
    fun resolveDeal() {
        val self = this

            val game = Game.instance().currentDeal() as GameDeal

            val trumpSuit = game.trumpSuit
            // A non-null trump suit leads to the play state for the turn player; null leads to the
            // take state instead.
            if (trumpSuit != null) {

                // Sort the first player's hand by the trump suit.
                val player0 = game.players()[0] as GamePlayer
                val hand = player0.hand as Hand
                hand.sortCards(trumpSuit)
                val model = Game.instance().boardViewModel() as GameBoardViewModel
                // The board refreshes after sorting so the new card order shows before play
                // starts.
                model.refresh(animated = false)
                val turnPlayer = game.players()[game.turnIndex()]
                val playState = PlayState(turnPlayer as GamePlayer)
                self.stateMachine()?.transition(self, playState)

            } else {

                for (player in game.players()) {
                    val gamePlayer = player as GamePlayer
                    if (gamePlayer.ai != null) {
                        gamePlayer.ai!!.updateSeenCards()
                    }
                }

                val modelGame = Game.instance().gameViewModel() as GameViewModel
                modelGame.takeMessage.value = ""
                modelGame.pendingTakeMessage.value = ""

                game.setIxdazaLevel(game.turnIndex())

                val turnPlayer = game.players()[game.turnIndex()]

                val action = GameStateTake(turnPlayer as GamePlayer)
                // The stage moves from 1 to 2 here. A second resolve therefore posts no Next
                // message until the stage is 1 again.
                if (game.stage() == 1 && game.announcePoints() ) {
                    if (!game.isAutomatic()) {
                        val activePlayers = action.activePlayers

                        val nextPhrase = game.nextOrder(activePlayers)
                        Game.instance().post(MessageType.Next, mapOf("next" to nextPhrase, "nextDelay" to 30))
                    }

                    game.setStage(2)
                }
                self.stateMachine()?.transition(self, action)

            }
    }
}
