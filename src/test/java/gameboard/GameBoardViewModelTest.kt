/*
 * Tests GameBoardViewModel with a Deal placed on Game.instance. A TableDeal answers playableCards
 * from a list and records sent actions, so taps can be checked without rules or network. A real
 * MultiplayerIxdazaGame, whose state accepts only DealReady, shows the board laying out dealt
 * cards and then reporting it is ready.
 */
package gameboard

import android.os.Looper
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.ixdaza.multiplayer.ScoredCard
import app.ixdaza.multiplayer.Trump
import card.BoardState
import engine.ActionType
import engine.Deal
import engine.GameAction
import engine.GameState
import game.Game
import ixdaza.game.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameBoardViewModelTest {

    private class TableDeal : Deal() {
        val playable = ArrayList<Card>()
        val sent = ArrayList<GameAction>()

        override fun playableCards(): ArrayList<Card> = playable
        override fun sendEvent(event: GameAction) {
            sent.add(event)
        }
    }

    private val deal = TableDeal()
    private val jack = ScoredCard(Card.Suit.Club, Card.Rank.Jack)
    private val nine = ScoredCard(Card.Suit.Heart, Card.Rank.Nine)

    @Before
    fun setUp() {
        Game.instance.deal = deal
    }

    @Test
    fun tappingAPlayableHandCardPlaysItAndNothingElseDoes() {
        val board = GameBoardViewModel()
        deal.playable.add(jack)

        // Neither tap sends: the nine is in the hand but not playable, and the jack is playable
        // but lies in Player1's place.
        board.onCardTapped(BoardState(1, BoardState.Player(), BoardState.TurnPhase.Hand, nine))
        board.onCardTapped(BoardState(0, BoardState.Player(), BoardState.TurnPhase.Player1, jack))
        assertTrue(deal.sent.isEmpty())

        // A playable card in the Hand phase sends one Play action from seat 0 holding only that
        // card.
        board.onCardTapped(BoardState(0, BoardState.Player(), BoardState.TurnPhase.Hand, jack))
        assertEquals(1, deal.sent.size)
        assertEquals(ActionType.Play, deal.sent[0].type)
        assertEquals(0, deal.sent[0].player)
        assertEquals(arrayListOf<Card>(jack), deal.sent[0].cards)
    }

    @Test
    fun dealtCardsAreLaidOutThenTheDealIsToldTheBoardIsReady() {
        val game = MultiplayerIxdazaGame()
        game.trumpSuit = Trump.Club
        val received = ArrayList<GameAction>()
        // Records the only event this state accepts, so received counts the board's ready signals.
        game.stateMachine.setState(object : GameState() {
            override fun accepts(event: GameAction) = event.type == ActionType.DealReady
            override fun executeEvent(event: GameAction) {
                received.add(event)
            }
        })
        Game.instance.deal = game
        val board = GameBoardViewModel()
        val mine = BoardState(0, BoardState.Player(), BoardState.TurnPhase.CurrentPlayer, jack)
        val left = BoardState(0, BoardState.Player(), BoardState.TurnPhase.Player1, nine)
        board.onCardsSet(arrayListOf(mine, left))

        board.compute()
        // Five seconds of main looper time let the board's delayed layout steps run to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        // One signal; the current player's card moved into the hand, both cards are face up and
        // the left seat's card is turned 90 degrees.
        assertEquals(1, received.size)
        assertEquals(BoardState.TurnPhase.Hand, mine.phase)
        assertTrue(mine.revealed && left.revealed)
        assertEquals(90f, left.animations.rotation.value)
    }
}
