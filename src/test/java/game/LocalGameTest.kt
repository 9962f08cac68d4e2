/*
 * Plays whole local games through the real engine and checks them against the plain reference
 * rules written here: legal plays, trick winners, round scores, board layout, saving and
 * continuing, and sounds. setUp rebuilds the shared singletons and gives AppViewModel a
 * NavHostController with one blank destination per screen, so navigation runs without the Compose
 * UI. Most tests start a game, create the screen's view models, then advance the paused main
 * looper in small steps and compare snapshots taken before and after each step. drive() acts for
 * every seat with a fixed policy, so two runs from one seed can be compared.
 */
package game

import android.media.MediaPlayer
import android.os.Looper
import app.core.SoundPlayer
import app.ixdaza.multiplayer.AppSettings
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.GameSave
import app.ixdaza.multiplayer.Hand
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
import engine.ActionType
import engine.GameAction
import engine.Phase
import game.state.GameStatePlay
import game.state.GameStateTake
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import ui.score.GameScoreViewModel
import java.time.Duration

/** A local Quick game as the app creates it, played by four AI seats. */
@RunWith(RobolectricTestRunner::class)
class LocalGameTest {
    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        GameSettings.getInstance().initPreferences(app)
        AppSettings.current().load(app)
        SoundPlayer.instance.initialize(app)
        AppViewModel.instance = AppViewModel(app)
        // The Compose navigator plus an empty composable for every AppScreen route let navigateTo
        // and the scene checks work with no UI attached.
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

    /**
     * Copies each seat's hand, so later changes in the deal leave the snapshot as it was.
     */
    private fun hands() = deal().players.map { ArrayList(it.hand.cards) }

    /** The rules of §8 written plainly: follow the lead, else trump unless the partner is master, overtrump. */
    private fun legal(card: Card, hand: List<Card>, trick: List<Card>, trump: Trump): Boolean {
        if (trick.isEmpty()) return true
        val lead = trick[0].suit
        // Trump cards get 100 added, so any trump outranks any plain card, while strength orders
        // cards within a suit.
        fun power(c: Card) = (c as ScoredCard).strength(trump) + if (trump.isTrump(c.suit)) 100 else 0
        // best is the top card on the table among lead-suit and trump cards; the trick is known to
        // be non-empty here.
        val best = trick.filter { it.suit == lead || trump.isTrump(it.suit) }.maxOf { power(it) }
        // mustBeat(suit) allows the card if it beats that suit's top card on the table, or if the
        // hand holds no card of that suit that would.
        val mustBeat = { suit: Card.Suit ->
            val top = trick.filter { it.suit == suit }.maxOfOrNull { power(it) } ?: -1
            power(card) > top || hand.none { it.suit == suit && power(it) > top }
        }
        if (hand.any { it.suit == lead }) {
            // Holding the lead suit forces following it; when the lead suit is trump, the seat
            // must also overtrump when it can.
            return card.suit == lead && (!trump.isTrump(lead) || mustBeat(lead))
        }
        // The partner played two places before the seat to play, so with 2 or 3 cards down it is
        // trick[size - 2]; it is master when its card is the best.
        val partnerMaster = trick.size >= 2 && power(trick[trick.size - 2]) == best
        val trumpSuit = trump.asSuit()
        // The seat may play anything when its partner is master, when there is no single trump
        // suit, or when it holds no trump.
        if (partnerMaster || trumpSuit == null || hand.none { it.suit == trumpSuit }) return true
        // Otherwise the seat must trump, and must overtrump any trump already played when it can.
        return card.suit == trumpSuit && mustBeat(trumpSuit)
    }

    /** Only a trump suit cuts: under ToutAtout every suit ranks in trump order, but only the lead suit wins. */
    private fun winner(trick: List<Pair<Int, Card>>, trump: Trump): Int {
        val lead = trick[0].second.suit
        // Trumps score 100 + strength, lead-suit cards score their strength and other cards score
        // -1, so a discard never wins; the top card's seat is returned. Heart king, spade seven,
        // spade ace, heart eight with clubs as trump gives the heart king.
        return trick.maxBy { (_, c) ->
            if (c.suit == trump.asSuit()) 100 + (c as ScoredCard).strength(trump)
            else if (c.suit == lead) (c as ScoredCard).strength(trump) else -1
        }.first
    }

    @Test
    fun aQuickGameOfFourAiSeatsPlaysLegallyToTheTargetScore() {
        // Local wins are read first, so the counter can be checked to move by one only if team 0
        // wins.
        val won = AppSettings.current().getLocalGamesWon()
        Game.instance.startNewGame()
        AppViewModel.instance.navigateTo(AppScreen.Game)
        screen()
        // Seat 0 is set to AI, so every seat plays by itself.
        deal().players[0].type = PlayerType.AI
        val target = (Game.instance.rules as IxdazaRules).targetPoints
        var before = hands()
        val trick = ArrayList<Pair<Int, Card>>()
        var tricks = 0
        var rounds = 0
        var steps = 0
        // Each step copies the table, totals, points and contract, advances 50 ms, then works out
        // what happened from the hands; 400000 steps bound the run.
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
                // The played card is the one missing from the new hand, and it must be legal for
                // the hand and table as they were before the step.
                val gone = before[seat].filter { it !in after[seat] }
                val trump = deal().trumpSuit!!
                assertTrue("seat $seat played ${gone[0]} on $tableBefore", legal(gone[0], before[seat], tableBefore, trump))
                // A full trick of 4 is cleared before the next card is added, and each card must
                // come from the seat after the previous one.
                if (trick.size == 4) trick.clear()
                if (trick.isNotEmpty()) assertEquals((trick.last().first + 1) % 4, seat)
                trick.add(seat to gone[0])
            }
            // Three cards down before and none after means the fourth card closed the trick, so
            // the next leader must be the reference winner.
            if (tableBefore.size == 3 && deal().playedCards.isEmpty()) {
                assertEquals(winner(trick, deal().trumpSuit!!), deal().startPlayer)
                tricks++
            }
            // Entering PlayerReady marks a round's end, which must come after exactly 8 tricks per
            // round so far.
            if (phaseBefore != Phase.PlayerReady && deal().phase == Phase.PlayerReady) {
                rounds++
                assertEquals(rounds * 8, tricks)
                // The round is scored from the points and contract copied before the step that
                // settled it.
                val expected = expectedRound(points[0], points[1], points[2], contract)
                assertEquals(totalsBefore[0] + expected[0], deal().totalScores[0])
                assertEquals(totalsBefore[1] + expected[1], deal().totalScores[1])
                // The round's score popup shows; closing it starts the next round.
                if (!deal().isRoundOver()) {
                    assertTrue(Game.instance.viewModel!!.showScore.value)
                    GameScoreViewModel().onClosed()
                }
            }
            // This step's hands become the baseline for the next one.
            before = after
        }
        assertTrue(deal().isRoundOver())
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(rounds > 1)
        assertTrue(deal().totalScores[0] >= target || deal().totalScores[1] >= target)
        assertTrue(Game.instance.viewModel!!.gameOver.value)
        // The local-wins counter grows by one only when team 0 ends ahead.
        assertEquals(won + if (deal().totalScores[0] > deal().totalScores[1]) 1 else 0, AppSettings.current().getLocalGamesWon())
        // Closing the final score ends the game: back to the menu, nothing left to continue.
        GameScoreViewModel().onClosed()
        assertEquals(AppScreen.Local, AppViewModel.instance.scene.value)
        // After the final close no saved game remains.
        assertFalse(Game.instance.getSavedGame().exists())
    }

    @Test
    fun theBoardShowsSeatZerosDealtHandAndMovesAPlayedCardToTheCenter() {
        Game.instance.startNewGame()
        screen()
        deal().players[0].type = PlayerType.AI
        val board = Game.instance.boardViewModel!!
        // The cards the board shows in the hand phase.
        fun laidOut() = board.boardCards().filter { it.phase == BoardState.TurnPhase.Hand }.map { it.card() }
        var steps = 0
        // Waits up to 200 idles for all 8 dealt cards to be laid out.
        while (laidOut().size < 8 && steps++ < 200) looper.idleFor(Duration.ofMillis(50))
        assertEquals(deal().players[0].hand.cards.toSet(), laidOut().toSet())
        // steps is not reset, so the two waits share one 2000-step budget.
        while (deal().playedCards.isEmpty() && steps++ < 2000) looper.idleFor(Duration.ofMillis(50))
        val played = deal().playedCards.first()
        // The first played card must be in the centre phase; single fails if it appears twice or
        // not at all.
        assertEquals(BoardState.TurnPhase.Center, board.boardCards().single { it.card() == played }.phase)
    }

    @Test
    fun continueRestoresTheSavedGameWhereItStood() {
        Game.instance.startNewGame()
        screen()
        deal().players[0].type = PlayerType.AI
        var steps = 0
        // Plays on until three tricks are done.
        while (deal().tricks.size < 3 && steps++ < 20000) looper.idleFor(Duration.ofMillis(50))
        // The trick's points are counted and the game saved before the next lead.
        looper.idleFor(Duration.ofMillis(1600))
        val old = deal()
        assertTrue(Game.instance.getSavedGame().exists())

        Game.instance.continueGame()
        assertEquals(AppScreen.Game, AppViewModel.instance.scene.value)
        screen()
        val restored = deal()
        // Continuing builds a new deal object rather than reusing the old one.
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
        // All hands empty shows that every trick of the round was played.
        assertTrue(restored.players.all { it.hand.cards.isEmpty() })
    }

    /** A new Quick game dealt from this seed, every seat left to the test. */
    private fun newGame(seed: Long) {
        Game.instance.startNewGame()
        // The deal is replaced after reseeding, so its cards come from the seeded random source;
        // the left-and-continued test compares two games started this way from one seed.
        Game.instance.random.reseed(seed)
        Game.instance.deal = MultiplayerIxdazaGame().also { it.loadState(null) }
        screen()
        deal().players.forEach { it.type = PlayerType.Human }
    }

    /** A seat's play turn has begun and it has not played yet. */
    private fun waiting() = (deal().stateMachine.current as? GameStatePlay)?.player?.hand?.cards?.size == 8 - deal().tricks.size

    /**
     * Plays every seat by one fixed rule until done(), so that two runs of a deal go alike: the first
     * bidder takes hearts, the next seat coinches, the others pass; a seat declares its announces,
     * then plays its first legal card.
     */
    private fun drive(done: () -> Boolean) {
        // handled remembers the last state acted on, so each state gets one action however many
        // idles it lasts.
        var handled: Any? = null
        var steps = 0
        while (!done() && steps++ < 5000) {
            val d = deal()
            val state = d.stateMachine.current
            // The seat to act is the first active bidder in the take state or the player of the
            // play state; in any other state nothing is done this step.
            val seat = (state as? GameStateTake)?.activePlayers?.first() ?: (state as? GameStatePlay)?.player?.position
            if (seat != null && state !== handled) {
                handled = state
                val p = d.players[seat] as GamePlayer
                // An announce is declared only while the hand is still full, before the seat's
                // first card.
                val announce = p.handAnnounces.firstOrNull()?.takeIf { p.hand.cards.size == 8 }
                when {
                    // No bidder yet: this seat takes hearts at 80.
                    state is GameStateTake && d.bidderIndex < 0 -> p.sendTake(Trump.Heart.ordinal, 80)
                    // After a bid: -2 while not yet coinched, matching the coinch described above,
                    // otherwise -1 to pass.
                    state is GameStateTake -> p.sendTake(if (d.multiplier == 0) -2 else -1, 0)
                    // The announce is sent with the cards the hand picks for it, keyed as the
                    // announce's key.
                    announce != null -> d.sendEvent(GameAction(ActionType.Announce, seat, cards = (p.hand as Hand).findCardsForAnnounce(announce), value = announce.toKey()))
                    else -> p.autoPlay(d.playedCards)
                }
            }
            looper.idleFor(Duration.ofMillis(50))
        }
    }

    @Test
    fun aRoundLeftAndContinuedScoresAsTheSameRoundNotLeft() {
        newGame(SEED)
        // Left at the first lead (the end of bidding's save), in the 4th trick and just after the 5th.
        for (left in listOf({ waiting() && deal().tricks.isEmpty() }, { waiting() && deal().tricks.size == 3 && deal().playedCards.size == 2 }, { deal().tricks.size == 5 })) {
            drive(left)
            Game.instance.exit(null)
            Game.instance.continueGame()
            screen()
            deal().players.forEach { it.type = PlayerType.Human }
            assertEquals("${deal().cardPoints[0] + deal().announcePoints[0]}", Game.instance.viewModel!!.roundScore1().value)
        }
        // The coinch made by drive() survived every exit and continue.
        assertEquals(1, deal().multiplier)
        // The round's points (the score box, as the last trick left it) and the game's totals.
        val scores = { Game.instance.viewModel!!.let { listOf(it.roundScore1().value, it.roundScore2().value) } + deal().totalScores.toList() }
        // The continued game is driven to the end of the round and its scores are recorded.
        drive { deal().phase == Phase.PlayerReady }
        val continued = scores()

        newGame(SEED)
        // The same seed played straight through, with no exits, must end with identical round
        // scores and totals.
        drive { deal().phase == Phase.PlayerReady }
        assertEquals(scores(), continued)
    }

    /**
     * Reads a private MediaPlayer field of SoundPlayer by reflection and returns its shadow's
     * state, or null when the field holds no player.
     */
    private fun sound(name: String): State? =
        (SoundPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(SoundPlayer.instance) as MediaPlayer?)?.let { shadowOf(it).state }

    private fun idleUntil(done: () -> Boolean) {
        var steps = 0
        // Up to 5000 idles of 100 ms, then fails if the condition still does not hold.
        while (!done() && steps++ < 5000) looper.idleFor(Duration.ofMillis(100))
        assertTrue(done())
    }

    @Test
    fun soundsAreAskedAtTheDealTheClearedTrickSeatZerosLastSecondsAndTheGameEnd() {
        // Every shadow player is given media lasting 60 000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // "Pass automatically": seat 0's time runs out and its first legal card is played.
        GameSettings.getInstance().setAutoPlay(true)
        Game.instance.startNewGame()
        // Team 0 starts at 2000, so the round's settlement ends the game with team 0 ahead, which
        // the success sound reflects.
        deal().totalScores[0] = 2000
        screen()
        // The deal's sound has started by the time the screen exists.
        assertEquals(State.STARTED, sound("startPlayer"))
        val hand = { deal().players[0].hand.cards }
        // A new turn of seat 0: the state of its last turn stays current for a while after its card.
        var lastTurn: GameStatePlay? = null
        for (turn in 1..2) {
            // Waits for a new turn of seat 0 with 9 - turn cards: 8 on the first turn, 7 on the
            // second.
            idleUntil { (deal().stateMachine.current as? GameStatePlay)?.let { it !== lastTurn && it.player.position == 0 } == true && hand().size == 9 - turn }
            lastTurn = deal().stateMachine.current as GameStatePlay
            // Six seconds into the turn the last-seconds sound is playing; five seconds later the
            // automatic play has taken one card and that sound is paused.
            looper.idleFor(Duration.ofSeconds(6))
            assertEquals(State.STARTED, sound("endTimerPlayer"))
            looper.idleFor(Duration.ofSeconds(5))
            assertEquals(8 - turn, hand().size)
            assertEquals(State.PAUSED, sound("endTimerPlayer"))
        }
        // By now a trick has been cleared, so the table-clear sound has started.
        assertEquals(State.STARTED, sound("clearTablePlayer"))
        idleUntil { deal().isRoundOver() }
        assertEquals(State.STARTED, sound("successPlayer"))
        // The failure player was never created.
        assertEquals(null, sound("failurePlayer"))
    }

    /** §8 scoring with sans-atout rules (the default ruleset). */
    private fun expectedRound(cards: IntArray, announces: IntArray, belotes: IntArray, contract: IntArray): IntArray {
        // contract holds team, bid and multiplier in that order, as copied in the game test.
        val (bidder, bid, m) = Triple(contract[0], contract[1], contract[2])
        val defender = 1 - bidder
        val result = IntArray(2)
        val total = cards[bidder] + announces[bidder]
        // A contract is made only with total at or above the bid and at least 82 card points.
        if (total >= bid && cards[bidder] >= 82) {
            if (m > 0) {
                // Made and coinched: (total + bid) x (m + 1), and the defence keeps only its
                // announces; total 192, bid 90 and m 1 give 384.
                result[bidder] = (total + bid) * (m + 1)
                result[defender] = announces[defender]
            } else {
                // Made without coinch: the bidder gets total + bid, and the defence its cards and
                // announces.
                result[bidder] = total + bid
                result[defender] = cards[defender] + announces[defender]
            }
        } else {
            // Failed: the bidder keeps 20 per belote.
            result[bidder] = belotes[bidder] * 20
            // The defence gets 162 + bid + both teams' announces, less the bidder's belote points,
            // times m + 1; announces 0 and 20 with one belote, bid 120 and m 0 give 0 + 162 + 120
            // + 20 - 20 = 282.
            result[defender] = (announces[defender] + 162 + bid + announces[bidder] - belotes[bidder] * 20) * (m + 1)
        }
        return result
    }

    companion object {
        /** A deal with a belote in hearts and announces. */
        const val SEED = 51L
    }
}
