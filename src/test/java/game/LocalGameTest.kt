package game

import android.os.Looper
import app.ixdaza.multiplayer.AppSettings
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.GameSave
import app.ixdaza.multiplayer.IxdazaRules
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.ixdaza.multiplayer.ScoredCard
import app.ixdaza.multiplayer.Trump
import app.prefs.GameSettings
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import app.ui.AppViewModel
import app.ui.AppViewModel.AppScreen
import card.BoardState
import engine.Phase
import gameboard.GameBoardViewModel
import gameboard.GameViewModelImpl
import ixdaza.game.Card
import ixdaza.game.PlayerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ui.score.GameScoreViewModel
import java.time.Duration

/** A local Quick game as the app creates it, played by four AI seats. */
@RunWith(RobolectricTestRunner::class)
class LocalGameTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        GameSettings.getInstance().initPreferences(app)
        AppSettings.current().load(app)
        AppViewModel.instance = AppViewModel(app)
        AppViewModel.instance.navController = NavHostController(app).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = AppScreen.Local.route) {
                AppScreen.values().forEach { composable(it.route) {} }
            }
        }
        Game.instance.setup(GameDeal(), IxdazaRules.instance, GameSave(), MultiplayerIxdazaGame())
    }

    /** The game screen's view models, made after the game starts as GameView makes them. */
    private fun screen() {
        GameViewModelImpl()
        GameBoardViewModel()
    }

    private fun deal() = Game.instance.deal as MultiplayerIxdazaGame

    private fun hands() = deal().players.map { ArrayList(it.hand.cards) }

    /** The rules of §8 written plainly: follow the lead, else trump unless the partner is master, overtrump. */
    private fun legal(card: Card, hand: List<Card>, trick: List<Card>, trump: Trump): Boolean {
        if (trick.isEmpty()) return true
        val lead = trick[0].suit
        fun power(c: Card) = (c as ScoredCard).strength(trump) + if (trump.isTrump(c.suit)) 100 else 0
        val best = trick.filter { it.suit == lead || trump.isTrump(it.suit) }.maxOf { power(it) }
        val mustBeat = { suit: Card.Suit ->
            val top = trick.filter { it.suit == suit }.maxOfOrNull { power(it) } ?: -1
            power(card) > top || hand.none { it.suit == suit && power(it) > top }
        }
        if (hand.any { it.suit == lead }) {
            return card.suit == lead && (!trump.isTrump(lead) || mustBeat(lead))
        }
        val partnerMaster = trick.size >= 2 && power(trick[trick.size - 2]) == best
        val trumpSuit = trump.asSuit()
        if (partnerMaster || trumpSuit == null || hand.none { it.suit == trumpSuit }) return true
        return card.suit == trumpSuit && mustBeat(trumpSuit)
    }

    /** Only a trump suit cuts: under ToutAtout every suit ranks in trump order, but only the lead suit wins. */
    private fun winner(trick: List<Pair<Int, Card>>, trump: Trump): Int {
        val lead = trick[0].second.suit
        return trick.maxBy { (_, c) ->
            if (c.suit == trump.asSuit()) 100 + (c as ScoredCard).strength(trump)
            else if (c.suit == lead) (c as ScoredCard).strength(trump) else -1
        }.first
    }

    @Test
    fun aQuickGameOfFourAiSeatsPlaysLegallyToTheTargetScore() {
        val won = AppSettings.current().getLocalGamesWon()
        Game.instance.startNewGame()
        AppViewModel.instance.navigateTo(AppScreen.Game)
        screen()
        deal().players[0].type = PlayerType.AI
        val target = (Game.instance.rules as IxdazaRules).targetPoints
        var before = hands()
        val trick = ArrayList<Pair<Int, Card>>()
        var tricks = 0
        var rounds = 0
        var steps = 0
        while (!deal().isRoundOver() && steps++ < 400000) {
            val tableBefore = ArrayList(deal().playedCards)
            val totalsBefore = deal().totalScores.clone()
            val points = listOf(deal().cardPoints.clone(), deal().announcePoints.clone(), deal().contreCounts.clone())
            val contract = intArrayOf(deal().announceTeam, deal().roundBonus, deal().multiplier)
            val phaseBefore = deal().phase
            looper.idleFor(Duration.ofMillis(50))
            val after = hands()
            for (seat in 0 until 4) {
                // A play takes one card out of the hand (a new deal fills them all again).
                if (after[seat].size != before[seat].size - 1) continue
                val gone = before[seat].filter { it !in after[seat] }
                val trump = deal().trumpSuit!!
                assertTrue("seat $seat played ${gone[0]} on $tableBefore", legal(gone[0], before[seat], tableBefore, trump))
                if (trick.size == 4) trick.clear()
                if (trick.isNotEmpty()) assertEquals((trick.last().first + 1) % 4, seat)
                trick.add(seat to gone[0])
            }
            if (tableBefore.size == 3 && deal().playedCards.isEmpty()) {
                assertEquals(winner(trick, deal().trumpSuit!!), deal().startPlayer)
                tricks++
            }
            if (phaseBefore != Phase.PlayerReady && deal().phase == Phase.PlayerReady) {
                rounds++
                assertEquals(rounds * 8, tricks)
                val expected = expectedRound(points[0], points[1], points[2], contract)
                assertEquals(totalsBefore[0] + expected[0], deal().totalScores[0])
                assertEquals(totalsBefore[1] + expected[1], deal().totalScores[1])
                // The round's score popup shows; closing it starts the next round.
                if (!deal().isRoundOver()) {
                    assertTrue(Game.instance.viewModel!!.showScore.value)
                    GameScoreViewModel().onClosed()
                }
            }
            before = after
        }
        assertTrue(deal().isRoundOver())
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(rounds > 1)
        assertTrue(deal().totalScores[0] >= target || deal().totalScores[1] >= target)
        assertTrue(Game.instance.viewModel!!.gameOver.value)
        assertEquals(won + if (deal().totalScores[0] > deal().totalScores[1]) 1 else 0, AppSettings.current().getLocalGamesWon())
        // Closing the final score ends the game: back to the menu, nothing left to continue.
        GameScoreViewModel().onClosed()
        assertEquals(AppScreen.Local, AppViewModel.instance.scene.value)
        assertFalse(Game.instance.getSavedGame().exists())
    }

    @Test
    fun theBoardShowsSeatZerosDealtHandAndMovesAPlayedCardToTheCenter() {
        Game.instance.startNewGame()
        screen()
        deal().players[0].type = PlayerType.AI
        val board = Game.instance.boardViewModel!!
        fun laidOut() = board.boardCards().filter { it.phase == BoardState.TurnPhase.Hand }.map { it.card() }
        var steps = 0
        while (laidOut().size < 8 && steps++ < 200) looper.idleFor(Duration.ofMillis(50))
        assertEquals(deal().players[0].hand.cards.toSet(), laidOut().toSet())
        while (deal().playedCards.isEmpty() && steps++ < 2000) looper.idleFor(Duration.ofMillis(50))
        val played = deal().playedCards.first()
        assertEquals(BoardState.TurnPhase.Center, board.boardCards().single { it.card() == played }.phase)
    }

    @Test
    fun continueRestoresTheSavedGameWhereItStood() {
        Game.instance.startNewGame()
        screen()
        deal().players[0].type = PlayerType.AI
        var steps = 0
        while (deal().tricks.size < 3 && steps++ < 20000) looper.idleFor(Duration.ofMillis(50))
        // The trick's points are counted and the game saved before the next lead.
        looper.idleFor(Duration.ofMillis(1600))
        val old = deal()
        assertTrue(Game.instance.getSavedGame().exists())

        Game.instance.continueGame()
        assertEquals(AppScreen.Game, AppViewModel.instance.scene.value)
        screen()
        val restored = deal()
        assertFalse(restored === old)
        assertEquals(old.dealer, restored.dealer)
        assertEquals(old.currentPlayer, restored.currentPlayer)
        assertEquals(old.trumpSuit, restored.trumpSuit)
        assertEquals(old.roundBonus, restored.roundBonus)
        assertEquals(old.bidderIndex, restored.bidderIndex)
        assertEquals(old.cardPoints.toList(), restored.cardPoints.toList())
        assertEquals(old.totalScores.toList(), restored.totalScores.toList())
        assertEquals(old.tricks, restored.tricks)
        for (seat in 0 until 4) {
            assertEquals(old.players[seat].name, restored.players[seat].name)
            assertEquals(old.players[seat].hand.cards, restored.players[seat].hand.cards)
        }
        // The restored round plays on to its end.
        restored.players[0].type = PlayerType.AI
        steps = 0
        while (restored.phase != Phase.PlayerReady && steps++ < 20000) looper.idleFor(Duration.ofMillis(50))
        assertEquals(Phase.PlayerReady, restored.phase)
        assertTrue(restored.players.all { it.hand.cards.isEmpty() })
    }

    /** §8 scoring with sans-atout rules (the default ruleset). */
    private fun expectedRound(cards: IntArray, announces: IntArray, belotes: IntArray, contract: IntArray): IntArray {
        val (bidder, bid, m) = Triple(contract[0], contract[1], contract[2])
        val defender = 1 - bidder
        val result = IntArray(2)
        val total = cards[bidder] + announces[bidder]
        if (total >= bid && cards[bidder] >= 82) {
            if (m > 0) {
                result[bidder] = (total + bid) * (m + 1)
                result[defender] = announces[defender]
            } else {
                result[bidder] = total + bid
                result[defender] = cards[defender] + announces[defender]
            }
        } else {
            result[bidder] = belotes[bidder] * 20
            result[defender] = (announces[defender] + 162 + bid + announces[bidder] - belotes[bidder] * 20) * (m + 1)
        }
        return result
    }
}
