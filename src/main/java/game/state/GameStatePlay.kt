/*
 * Runs one player's turn in a trick-taking card round as a GameState. It accepts only Play,
 * PlayDone and Announce actions from that player, and hands over through stateMachine() either to
 * a fresh GameStatePlay or to the round-end state. A Play event stores the card in lastPlay and
 * the player's hand. PlayDone then runs exit(), which decides whether that card now leads the
 * trick, adds it to the deal's playedCards and scores belote. exit() then either passes the turn
 * on or closes the trick: it scores it, gives the lead to the winner and detects when one team
 * took every trick. Outside instant mode, each handover runs in a coroutine on the view model's
 * scope after a scaled delay and reaches this state only through a WeakReference.
 */
package game.state

import androidx.lifecycle.viewModelScope
import app.ui.AppViewModel
import ixdaza.game.PlayerType
import ixdaza.game.Card.Rank
import app.core.LogLevel as Level
import app.core.AnalyticsLogger as Logger
import engine.ActionType
import game.Game
import engine.GameAction
import app.ixdaza.multiplayer.debugMode
import engine.defaultDelay
import engine.GameState
import app.ixdaza.multiplayer.Announce
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.ixdaza.multiplayer.ScoredCard
import game.state.FinishDealState as RoundEnd
import app.ixdaza.multiplayer.AppSettings
import app.prefs.DelayCalculator
import com.velteno.ixdaza.R
import gameboard.GameViewModelImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Each instance serves a single turn; every handover, including a repeat turn after an
 * announcement, builds a new GameStatePlay, so playReceived and lastPlay start empty each time.
 */
class GameStatePlay(gamePlayer: GamePlayer): GameState() {

    var player = gamePlayer
        private set
    /**
     * The last card of the accepted Play event; exit() returns without doing anything while this
     * is null.
     */
    private var lastPlay : ScoredCard? = null
    /**
     * Set by the first Play event; accepts() then rejects further Play events for this turn and
     * autoPlay() no longer steps in.
     */
    private var playReceived: Boolean = false

    private fun moveToNextPlayer() {
        val deal = Game.instance().currentDeal() as MultiplayerIxdazaGame
        // The index wraps around the table: with four players, index 3 goes back to 0.
        deal.setCurrentPlayerIndex((deal.currentPlayerIndex() + 1) % deal.playerCount())
        stateMachine()?.transition(this, GameStatePlay(deal.players()[deal.currentPlayerIndex()] as GamePlayer))
    }

    override fun autoPlay() {
        // Acts only for the player at position 0 and only while no Play has arrived, so a turn
        // already played is not auto-played again.
        if (player.position == 0 && !playReceived) {

            val deal = Game.instance().currentDeal() as MultiplayerIxdazaGame

            if (debugMode)
                println("DEBUG_MULTI: afk play autoplay")


            Logger.getInstance().log("AFK autoplay", Level.Normal)


                player.autoPlay(deal.playedCards)

        }
    }

    override fun accepts(event : GameAction): Boolean {

        // An event passes only if it has one of the three types and comes from this state's
        // player; Play is taken once, while PlayDone and Announce pass any number of times.
        return (
                (event.type() == ActionType.Play || event.type() == ActionType.PlayDone || event.type() == ActionType.Announce) &&
                        event.playerIndex() == player.position &&
                        ((event.type() != ActionType.Play) || !playReceived)


                )
    }

    override fun sendReady(): String {
        // The status line is the player's name, followed by the label of the last card played if
        // there is one.
        var result = "State: GameStatePlay - " + player.name
        lastPlay?.let {
            result += " - " + (it ).label()
        }
        return result
    }

    override fun copyGame() {

        val deal = Game.instance().currentDeal() as MultiplayerIxdazaGame

        // An AI player in an unfinished round that can still advance is asked to play through
        // requestPlay(true), and the turn is left open. Otherwise, outside instant mode, the
        // player plays its next card: position 0 after waitNext() with nextDelay(), others with
        // defaultDelay. finishTurn() runs in both cases.
        if (!deal.isRoundFinished() && deal.canAdvance() && player.type == PlayerType.AI) {
            requestPlay(true)
            return
        }
        else if(!deal.isInstant()) {

            if (player.position == 0) {
                deal.waitNext()
                player.playNextCard(deal.nextDelay(), deal.canAdvance())
            }
            else
                player.playNextCard(defaultDelay, deal.canAdvance())
        }

        finishTurn()
    }



    override fun executeEvent(event: GameAction) {
        val deal = Game.instance().currentDeal() as MultiplayerIxdazaGame

        if(event.type() == ActionType.Play) {
            playReceived = true

            var result = ""
            for (card in event.cards())
                result += " - " + card.label()
            // Only the last card of the event is kept; it is the card exit() later puts on the
            // table.
            lastPlay = (event.cards().last() ) as ScoredCard

            // When this player is the last in the trick (playedCards holds playerCount - 1 cards)
            // and still holds 8 cards, the best announcement is resolved before playCards runs.
            if (deal.playedCards.size == deal.playerCount() - 1 && player.hand.cards().size == 8 )
                deal.resolveBestAnnounce()

            if (debugMode)
                println("DEBUGMULTI: receivedPlay $result from ${player.name} current = ${player.name}")

                Logger.getInstance().log(
                    "receivedPlay" + result + " from " + player.name + " current = " + player.name,
                    Level.Normal
                )

            player.playCards(event.cards())
            // The turn counts as ended for position 0, or for an AI player once the current deal
            // reports isDone().
            deal.setTurnEnded( (player.position == 0 || (player.type == PlayerType.AI && Game.instance().currentDeal().isDone())))
        }
        else if(event.type() == ActionType.PlayDone) {
            exit()
        }
        else if(event.type() == ActionType.Announce) {

            // An announcement repeats the turn. It is shown, its first matching entry in
            // handAnnounces is removed and it is added to the player's round list. The same player
            // then gets a fresh GameStatePlay, either at once or after a scaled 2.5 delay.
            val announcement = Announce.fromValue(event.value())
            player.showAnnounce(event.cards(),announcement.text())
            for (i in 0..player.handAnnounces.size - 1)
                if (player.handAnnounces.get(i).value() == event.value()) {
                    player.handAnnounces.removeAt(i)
                    break
                }
            deal.roundAnnounces[player.position].add(announcement)

            if (deal.isInstant())
                stateMachine()?.transition(this, GameStatePlay(player))
            else {
                // The delayed coroutine holds this state only weakly; if the state has been
                // collected, the transition is skipped.
                val weakSelf = WeakReference(this)
                Game.instance().viewModel()?.viewModelScope?.launch {

                    val delayValue = DelayCalculator.scaledDelay(2.5)
                    delay(delayValue);
                    weakSelf.get()?.let {
                        it.stateMachine()?.transition(it, GameStatePlay(it.player))
                    }

                }
            }
        }
    }

    override fun onEvent(event : GameAction) {

        // Reacts only once the deal isDone(), and then only to this player's own event or to an
        // event with value 0 while this player is an AI.
        if (Game.instance().currentDeal().isDone() && (player.position == event.playerIndex() || (event.value() == 0 && player.type == PlayerType.AI)))
            copyGame()
    }


    override fun getPlayerIds(): ArrayList<Int> {
        return arrayListOf(player.position)
    }

    fun exit() {

        val deal = Game.instance().currentDeal() as MultiplayerIxdazaGame

        // Both a trump suit and an accepted Play are required; if either is missing, the card is
        // never added to the trick.
        val trump = deal.trumpSuit ?: return
        val card = lastPlay ?: return
        val trumpSuit = trump.suit()

        val last = if (deal.playedCards.isEmpty()) null else deal.playedCards.first()
        // A card can only take the trick by following the suit of the led card or by being
        // trump; any other card leaves startPlayer unchanged.
        if (last != null && (card.suit() == last.suit() || card.suit() == trumpSuit)) {
            // The card stays master only if no card of its suit on the table is stronger under
            // trump, and no trump was played when the card itself is not trump. Example: with
            // hearts as trump and spades led, a spade played after someone trumped with a heart
            // fails the second test.
            var master = true
            for (i in deal.playedCards.indices)
                if ((card.suit() == deal.playedCards[i].suit() && card.strength(trump) < deal.playedCards[i].strength(trump)) ||
                    (card.suit() != deal.playedCards[i].suit() && deal.playedCards[i].suit() == trumpSuit)) {
                    master = false
                }
            if (master)
                deal.startPlayer = player.position


        } else if (deal.playedCards.isEmpty()) {
            deal.startPlayer = deal.currentPlayerIndex()

        }

        deal.playedCards.add(card)


        // Only a trump Queen or King with a positive marriage count shows the message. If the
        // count reads zero after showBeloteMessage, the team at position % 2 (positions 1 and 3
        // share index 1) gets 20 announce points.
        if (trump.isTrump(card.suit()) && (card.rank() == Rank.Queen || card.rank() == Rank.King) && player.marriageCounts[card.suit().ordinal] > 0) {
            player.showBeloteMessage(card.suit().ordinal, !deal.isInstant())
            if (player.marriageCounts[card.suit().ordinal] == 0) {
                deal.announcePoints[player.position % 2] += 20
                deal.contreCounts[player.position % 2]++
            }
        }

        val weakSelf = WeakReference(this)

        // While the trick is still open, the turn passes to the next player, after a scaled 0.1
        // delay unless in instant mode.
        if (deal.playedCards.size < deal.playerCount()) {
            if (deal.isInstant())
                moveToNextPlayer()
            else {
                Game.instance().viewModel()?.viewModelScope?.launch {
                    delay(DelayCalculator.scaledDelay(0.1))
                    weakSelf.get()?.let {
                        it.moveToNextPlayer()
                    }
                }
            }
        }
        else
        {
            // The trick is recorded with the index of the last player to play, before the current
            // index moves to the winner held in startPlayer.
            deal.addTrick(deal.playedCards, deal.currentPlayerIndex())

            // This is cleared whenever a trick goes to anyone other than bidderIndex, so it can
            // stay true only if every trick went to bidderIndex.
            if(deal.startPlayer != deal.bidderIndex)
                deal.isAcceptingPlays = false
            deal.setCurrentPlayerIndex(deal.startPlayer)
            var currentPlayer = deal.players()[deal.currentPlayerIndex()] as GamePlayer

            // An empty hand for the winner means this was the final trick.
            val isLastTurn = currentPlayer.hand.cards().isEmpty()
            var trickScore = ScoredCard.scoring.trickScore(deal.playedCards, trump)
            // Marks that the winning team has taken a trick; at the final trick, a flag that is
            // still false means the other team took them all.
            deal.beloteFlags[deal.startPlayer % 2] = true

            // The final trick adds 10. If one team took every trick, it also adds 340 while
            // isAcceptingPlays holds, otherwise 90. For example, a final trick worth 20 becomes
            // 30, then 370 or 120.
            if(isLastTurn) {
                trickScore += 10
                if(!deal.isInstant())
                    (deal.players()[deal.startPlayer] as GamePlayer).resetRound()
                if(!deal.beloteFlags[0] || !deal.beloteFlags[1]) {
                    trickScore += if(deal.isAcceptingPlays) 340 else 90
                    if(!deal.isInstant()) {
                        Game.instance().viewModel()?.message()?.value = if(deal.isAcceptingPlays) AppViewModel.instance.context.getString(R.string.GENERALE) else AppViewModel.instance.context.getString(R.string.CAPOT)
                        if(!deal.beloteFlags[1]) {
                            if (deal.isAcceptingPlays && deal.bidderIndex == 0)
                                AppSettings.current().addToStat("NUMBER_GENERAL")
                            else
                                AppSettings.current().addToStat("NUMBER_CAPOT")
                        }
                        // Clears the announcement message after 2000 ms.
                        Game.instance().viewModel()?.viewModelScope?.launch {
                            delay(2000L)
                            Game.instance().viewModel()?.message()?.value = null
                        }
                    }
                }
            }
            // trickScore is already computed, so the table can be emptied for the next trick.
            deal.playedCards.clear()
            if (deal.isInstant()) {
                // In instant mode, points, highlight, score view and the next state all apply at
                // once, with no finishRound() call.
                deal.cardPoints[deal.startPlayer % 2] += trickScore
                Game.instance().viewModel()?.highlightPlayer(deal.startPlayer)
                deal.updateScoreView(isLastTurn)
                (Game.instance().viewModel() as GameViewModelImpl).boardVisible().value = true
                if(isLastTurn)
                    stateMachine()?.transition(this, RoundEnd(false))
                else
                    stateMachine()?.transition(this, GameStatePlay(currentPlayer))
            }
            else {
                // The score update at factor 1.5 and the transition at 1.8 in the next launch put
                // points and finishRound() ahead of the next state, as long as scaledDelay keeps
                // that order.
                Game.instance().viewModel()?.viewModelScope?.launch {
                    delay(DelayCalculator.scaledDelay(1.5))
                    weakSelf.get()?.let {

                        deal.cardPoints[deal.startPlayer % 2] += trickScore
                        Game.instance().viewModel()?.highlightPlayer(deal.startPlayer)
                        deal.finishRound()
                        deal.updateScoreView(isLastTurn)
                        (Game.instance().viewModel() as GameViewModelImpl).boardVisible().value = true
                    }
                }


                Game.instance().viewModel()?.viewModelScope?.launch {
                    delay (DelayCalculator.scaledDelay(1.8))

                    weakSelf.get()?.let {
                        // Once the hands are empty the round ends; otherwise the trick winner
                        // starts the next turn.
                        if (isLastTurn)
                            it.stateMachine()?.transition(it, RoundEnd(false))
                        else
                            it.stateMachine()?.transition(it, GameStatePlay(currentPlayer))
                    }
                }
            }
        }
    }
}
