/*
 * Exercises the card rules of MultiplayerIxdazaGame: trick winners, belote, announce resolution,
 * round scoring, bidding and redeals, relayed multiplayer messages, resumed history and one AI
 * probability. Before each test, setUp rebuilds the shared singletons (settings, sound,
 * AppViewModel, Game) and starts a new game. It also creates the screen's view models and makes
 * every seat human. Some tests write hands, contracts and points straight into the deal through
 * table() and score(). Others feed actions through enqueueAction, sendTake and onGameMessage and
 * advance the paused main looper so the deal's state machine moves on.
 */
package game

import android.os.Looper
import app.core.SoundPlayer
import app.ixdaza.multiplayer.Announce
import app.ixdaza.multiplayer.AiController
import app.ixdaza.multiplayer.AnnounceLevel
import app.ixdaza.multiplayer.AppSettings
import app.ixdaza.multiplayer.GameDeal
import app.ixdaza.multiplayer.GamePlayer
import app.ixdaza.multiplayer.GameSave
import app.ixdaza.multiplayer.IxdazaRules
import app.ixdaza.multiplayer.MultiplayerIxdazaGame
import app.ixdaza.multiplayer.ScoredCard
import app.ixdaza.multiplayer.Trump
import app.ixdaza.multiplayer.computeWinProbabilities
import app.prefs.GameSettings
import com.velteno.common.network.model.buildPlayer
import engine.GameMode
import com.velteno.ixdaza.R
import app.ui.AppViewModel
import engine.ActionType
import engine.GameAction
import game.state.GameStatePlay
import game.state.GameStateTake
import gameboard.GameBoardViewModel
import gameboard.GameViewModelImpl
import ixdaza.game.Card
import ixdaza.game.Card.Rank
import ixdaza.game.Card.Suit
import ixdaza.game.PlayerType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Tricks, belote, bidding and round scoring through the deal's state machine. */
@RunWith(RobolectricTestRunner::class)
class DealRulesTest {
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
        // A fresh AppViewModel replaces the shared instance, so each test starts from a new one.
        AppViewModel.instance = AppViewModel(app)
        // Game is given a new deal, rules, save and game object before starting, so every test
        // begins on a new game.
        Game.instance.setup(GameDeal(), IxdazaRules.instance, GameSave(), MultiplayerIxdazaGame())
        Game.instance.startNewGame()
        screen()
        // All four seats become human, so only the test's own actions move the deal.
        deal().players.forEach { it.type = PlayerType.Human }
    }

    /** The game screen's view models, made after the game starts as GameView makes them. */
    private fun screen() {
        GameViewModelImpl()
        GameBoardViewModel()
    }

    /**
     * The cast fails if Game holds some other deal type.
     */
    private fun deal() = Game.instance.deal as MultiplayerIxdazaGame

    private fun c(suit: Suit, rank: Rank) = ScoredCard(suit, rank)

    /** Seats 0..3 hold these cards, the trump is set and seat 0 is to lead; no delays. */
    private fun table(trump: Trump, vararg hands: List<ScoredCard>) {
        val deal = deal()
        // The current state is cleared before the hands are replaced, and the play state for seat
        // 0 is set last, once hands, trump and the lead seat are in place.
        deal.stateMachine.setState(null)
        deal.fastMode = true
        deal.trumpSuit = trump
        hands.forEachIndexed { i, cards ->
            val player = deal.players[i] as GamePlayer
            // Each listed hand replaces that seat's cards; seats beyond the given lists would keep
            // their dealt cards.
            player.hand.cards.clear()
            player.hand.cards.addAll(cards)
            // Marriages are counted after the new cards are in and against the new trump, so
            // belote is found in the cards actually held.
            player.countMarriages(trump)
        }
        deal.setCurrentPlayerIndex(0)
        deal.stateMachine.setState(GameStatePlay(deal.players[0] as GamePlayer))
    }

    /**
     * Queues a play action of one card for the seat; the deal processes queued actions in order.
     */
    private fun play(seat: Int, card: Card) = deal().enqueueAction(GameAction(ActionType.Play, seat, cards = arrayListOf(card)))

    @Test
    fun theTrickGoesToTheBestCardOfTheLeadSuitOrTrumpAndTheWinnerLeads() {
        table(
            Trump.Club,
            listOf(c(Suit.Heart, Rank.King), c(Suit.Club, Rank.Seven), c(Suit.Heart, Rank.Seven)),
            listOf(c(Suit.Spade, Rank.Seven), c(Suit.Club, Rank.Height), c(Suit.Spade, Rank.Height)),
            listOf(c(Suit.Spade, Rank.One), c(Suit.Diamond, Rank.Seven), c(Suit.Diamond, Rank.Height)),
            listOf(c(Suit.Heart, Rank.Height), c(Suit.Club, Rank.Jack), c(Suit.Heart, Rank.Nine)),
        )
        // A spade discard after the heart lead does not make the spade ace a winner.
        play(0, c(Suit.Heart, Rank.King)); play(1, c(Suit.Spade, Rank.Seven))
        play(2, c(Suit.Spade, Rank.One)); play(3, c(Suit.Heart, Rank.Height))
        // The heart king is the best heart, since the spades are discards, so seat 0 wins the
        // trick and leads again.
        assertEquals(0, deal().startPlayer)
        // Team 0 gets the king's 4 and the discarded ace's 11; the sevens and the eight count
        // nothing.
        assertEquals(4 + 11, deal().cardPoints[0])
        // Seat 0 leads again; the jack of trumps takes it.
        play(0, c(Suit.Club, Rank.Seven)); play(1, c(Suit.Club, Rank.Height))
        play(2, c(Suit.Diamond, Rank.Seven)); play(3, c(Suit.Club, Rank.Jack))
        // Seat 3's trump jack wins the trick of club seven, club eight, diamond seven and club
        // jack.
        assertEquals(3, deal().startPlayer)
        // The jack's 20 goes to team 1, the team of seats 1 and 3.
        assertEquals(20, deal().cardPoints[1])
    }

    @Test
    fun beloteCountsTwentyOnceKingAndQueenOfTrumpArePlayed() {
        val hearts = listOf(c(Suit.Heart, Rank.King), c(Suit.Heart, Rank.Queen), c(Suit.Spade, Rank.Seven))
        table(
            Trump.Heart, hearts,
            listOf(c(Suit.Heart, Rank.Seven), c(Suit.Diamond, Rank.Seven), c(Suit.Diamond, Rank.Height)),
            listOf(c(Suit.Heart, Rank.Height), c(Suit.Club, Rank.Seven), c(Suit.Club, Rank.Height)),
            listOf(c(Suit.Spade, Rank.Height), c(Suit.Spade, Rank.Nine), c(Suit.Spade, Rank.Ten)),
        )
        play(0, c(Suit.Heart, Rank.King)); play(1, c(Suit.Heart, Rank.Seven))
        play(2, c(Suit.Heart, Rank.Height)); play(3, c(Suit.Spade, Rank.Height))
        // With only the king of trumps played, no belote is counted yet.
        assertEquals(0, deal().announcePoints[0])
        play(0, c(Suit.Heart, Rank.Queen)); play(1, c(Suit.Diamond, Rank.Seven))
        play(2, c(Suit.Club, Rank.Seven)); play(3, c(Suit.Spade, Rank.Nine))
        // Once the queen follows, team 0 gets the 20 and its counter records one belote.
        assertEquals(20, deal().announcePoints[0])
        assertEquals(1, deal().contreCounts[0])
    }

    @Test
    fun theBestAnnounceScoresWithItsPartnersAndATieScoresNothing() {
        val deal = deal()
        deal.trumpSuit = Trump.Club
        deal.roundAnnounces[1].add(Announce(AnnounceLevel.Tierce, Suit.Heart, Rank.King))
        deal.roundAnnounces[2].add(Announce(AnnounceLevel.Tierce, Suit.Spade, Rank.One))
        deal.roundAnnounces[3].add(Announce(AnnounceLevel.Cinquante, Suit.Diamond, Rank.Ten))
        deal.resolveBestAnnounce()
        // Seat 3's cinquante is best, so team 1 scores it (50) plus partner seat 1's tierce (20);
        // seat 2's tierce earns team 0 nothing.
        assertEquals(0, deal.announcePoints[0])
        assertEquals(50 + 20, deal.announcePoints[1])

        // Equal tierces of two opponents, none in trumps: nobody scores.
        deal.startRound()
        // The points are copied after startRound, so the check below measures only what the tie
        // adds.
        val before = deal.announcePoints.toList()
        deal.trumpSuit = Trump.Club
        deal.roundAnnounces[0].add(Announce(AnnounceLevel.Tierce, Suit.Heart, Rank.King))
        deal.roundAnnounces[1].add(Announce(AnnounceLevel.Tierce, Suit.Spade, Rank.King))
        deal.resolveBestAnnounce()
        assertEquals(before, deal.announcePoints.toList())
        // The tie is reported through the game view model's message as the draw string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ANNOUNCE_DRAW), Game.instance.viewModel!!.message.value)
    }

    @Test
    fun seatZeroIsOfferedEachAnnounceOfItsHandAndTheOneDeclaredScores() {
        table(
            Trump.Club,
            listOf(c(Suit.Club, Rank.Seven), c(Suit.Diamond, Rank.Seven), c(Suit.Spade, Rank.Jack), c(Suit.Spade, Rank.Queen),
                c(Suit.Spade, Rank.King), c(Suit.Heart, Rank.Height), c(Suit.Heart, Rank.Nine), c(Suit.Heart, Rank.Ten)),
            listOf(Rank.Height, Rank.Ten, Rank.Queen, Rank.One).flatMap { listOf(c(Suit.Club, it), c(Suit.Diamond, it)) },
            listOf(Rank.Nine, Rank.Jack, Rank.King).flatMap { listOf(c(Suit.Club, it), c(Suit.Diamond, it)) } + listOf(c(Suit.Spade, Rank.Nine), c(Suit.Heart, Rank.Queen)),
            listOf(c(Suit.Spade, Rank.Seven), c(Suit.Spade, Rank.Height), c(Suit.Spade, Rank.Ten), c(Suit.Spade, Rank.One),
                c(Suit.Heart, Rank.Seven), c(Suit.Heart, Rank.Jack), c(Suit.Heart, Rank.King), c(Suit.Heart, Rank.One)),
        )
        // Fast mode is turned off again after dealCards, and the play state is entered again so
        // seat 0 is offered its announces.
        deal().dealCards()
        deal().fastMode = false
        deal().stateMachine.setState(GameStatePlay(deal().players[0] as GamePlayer))
        val offered = Game.instance.viewModel!!.announcement
        // Destructuring takes the hand's first two announces, the spade and heart tierces in that
        // order, and throws if fewer than two exist.
        val (spades, hearts) = (deal().players[0] as GamePlayer).handAnnounces.toList()
        assertEquals(spades, offered.value)
        // The prompt's NO, then its YES for the next announce.
        deal().applyAnnounce(false)
        // idle() runs only what is due now, which is enough for the next announce to be offered.
        looper.idle()
        assertEquals(hearts, offered.value)
        deal().applyAnnounce(true)
        looper.idleFor(Duration.ofSeconds(3))
        // After the YES and three seconds, no prompt remains open.
        assertNull(offered.value)
        play(0, c(Suit.Club, Rank.Seven)); play(1, c(Suit.Club, Rank.Height))
        play(2, c(Suit.Club, Rank.Nine)); play(3, c(Suit.Spade, Rank.Seven))
        looper.idleFor(Duration.ofSeconds(3))
        // Only the declared hearts announce is kept for seat 0, compared by key.
        assertEquals(listOf(hearts.toKey()), deal().roundAnnounces[0].map { it.toKey() })
        // Its 20 points are credited to team 0 once the first trick is played.
        assertEquals(20, deal().announcePoints[0])
    }

    /** Team 0 (or 1) bid [bid] with [multiplier]; returns the round result. */
    private fun score(team: Int, bid: Int, multiplier: Int, cards: IntArray, announces: IntArray, belotes: IntArray = intArrayOf(0, 0)): IntArray {
        // Skips play entirely: fills in the contract and both teams' points, runs
        // settleRoundScores and returns the deal's roundResult; cards, announces and belotes are
        // indexed by team.
        val deal = deal()
        deal.announceTeam = team
        deal.roundBonus = bid
        deal.multiplier = multiplier
        for (t in 0..1) {
            deal.cardPoints[t] = cards[t]
            deal.announcePoints[t] = announces[t]
            // Belotes go into contreCounts, the counter the belote test shows rising by one.
            deal.contreCounts[t] = belotes[t]
        }
        deal.settleRoundScores()
        return deal.roundResult
    }

    @Test
    fun roundsScoreMadeFailedAndCoinchedContracts() {
        // Made: team 0 has 110 + 20 = 130, which reaches the bid of 100 and has 82 or more card
        // points, so it scores 130 + 100; team 1 keeps its 52 card points.
        assertArrayEquals(intArrayOf(110 + 20 + 100, 52), score(0, 100, 0, intArrayOf(110, 52), intArrayOf(20, 0)))
        // Failed: the bidder keeps its belote, the defence takes 162 + the bid.
        assertArrayEquals(intArrayOf(20, 162 + 120), score(0, 120, 0, intArrayOf(90, 72), intArrayOf(20, 0), intArrayOf(1, 0)))
        // 82 card points are needed whatever the announces.
        assertArrayEquals(intArrayOf(0, 162 + 80 + 100), score(0, 80, 0, intArrayOf(80, 82), intArrayOf(100, 0)))
        // Coinched and made: the whole total doubles with sans-atout rules, only the bid with contree rules.
        assertArrayEquals(intArrayOf(0, (102 + 90) * 2), score(1, 90, 1, intArrayOf(60, 102), intArrayOf(0, 0)))
        (Game.instance.rules as IxdazaRules).applyFilter("contree")
        // Under contree with multiplier 3, only the bid is multiplied by m + 1: 102 + 90 x 4 =
        // 462.
        assertArrayEquals(intArrayOf(0, 102 + 90 * 4), score(1, 90, 3, intArrayOf(60, 102), intArrayOf(0, 0)))
        // Team 1's 62 card points fail the coinched 90, so team 0 gets 162 + 90 x 2 = 342.
        assertArrayEquals(intArrayOf(162 + 90 * 2, 0), score(1, 90, 1, intArrayOf(100, 62), intArrayOf(0, 0)))
        val totals = deal().totalScores
        // Totals accumulate over every settled round: team 0 has 230 from the first call, 20 from
        // the second and 342 from the last.
        assertEquals(230 + 20 + 342, totals[0])
        // The game ends when a team reaches the target.
        assertFalse(deal().isRoundOver())
        // With team 1 at 990, a made bid of 80 on 100 card points brings it to the target, and
        // settleRoundScores reports that by returning true.
        totals[1] = 990
        deal().announceTeam = 1; deal().roundBonus = 80; deal().cardPoints[1] = 100
        assertTrue(deal().settleRoundScores())
    }

    private fun bid(seat: Int, action: Int, value: Int = 0) {
        // Waits up to 100 idles of 100 ms for the bidding state, checks that the expected seat is
        // the one to act, sends its take and idles 300 ms; action -1 is used for passes, otherwise
        // a Trump ordinal with a value.
        var waited = 0
        while (deal().stateMachine.current !is GameStateTake && waited++ < 100) looper.idleFor(Duration.ofMillis(100))
        assertEquals(seat, (deal().stateMachine.current as GameStateTake).activePlayers[0])
        (deal().players[seat] as GamePlayer).sendTake(action, value)
        looper.idleFor(Duration.ofMillis(300))
    }

    @Test
    fun fourPassesRedealAndThreePassesAfterABidStartThePlay() {
        val dealer = deal().dealer
        // The four seats after the dealer pass in turn.
        for (i in 1..4) bid((dealer + i) % 4, -1)
        looper.idleFor(Duration.ofSeconds(3))
        // Redealt by the next dealer; the seat after it bids first.
        assertEquals((dealer + 1) % 4, deal().dealer)
        // After the redeal, each seat again holds 8 cards.
        assertEquals(4, deal().players.count { it.hand.cards.size == 8 })
        val first = (dealer + 2) % 4
        // first bids 80 in spades, the next seat overbids 90 in hearts, then the other three pass.
        bid(first, Trump.Spade.ordinal, 80)
        bid((first + 1) % 4, Trump.Heart.ordinal, 90)
        for (i in 2..4) bid((first + i) % 4, -1)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(Trump.Heart, deal().trumpSuit)
        assertEquals(90, deal().roundBonus)
        // The winning bidder's team is its seat parity, here (first + 1) % 2.
        assertEquals((first + 1) % 2, deal().announceTeam)
        val play = deal().stateMachine.current as GameStatePlay
        // The lead goes to first, the seat after the new dealer, not to the bidder.
        assertEquals(first, play.player.position)
    }

    @Test
    fun relayedMessagesOfTheOtherClientsBecomeTheirSeatsActions() {
        val players = ArrayList(listOf("p0", "p1", "p2", "p3").map { buildPlayer(mapOf("id" to it, "username" to it)) })
        AppViewModel.instance.player.value = players[1]
        Game.instance.mode = GameMode.Multiplayer
        Game.instance.start(42L, players, "p0", "g1", false, null)
        screen()
        val deal = deal()
        // This device is p1, shown at local seat 0.
        assertEquals("p1", deal.players[0].name)
        // A reaction shows at its player's seat, unless the reactions option hides them.
        Game.instance.onGameMessage(mapOf("event" to "react", "player" to "p2", "reaction" to "r1"))
        // p2 sits at local seat 1, the seat after p1.
        assertEquals("r1", (deal.players[1] as GamePlayer).viewModel.emoteName.value)
        GameSettings.getInstance().setEmojiEnabled(false)
        Game.instance.onGameMessage(mapOf("event" to "react", "player" to "p3", "reaction" to "r1"))
        // p3, at local seat 2, gets no emote once the reactions option is off.
        assertNull((deal.players[2] as GamePlayer).viewModel.emoteName.value)
        val dealer = deal.dealer
        // Each of the four bids: seat 0 passes through its own player, and every other seat's take
        // arrives as a message from its server id, found through localToServer.
        for (i in 1..4) {
            var waited = 0
            while (deal.stateMachine.current !is GameStateTake && waited++ < 100) looper.idleFor(Duration.ofMillis(100))
            val seat = (deal.stateMachine.current as GameStateTake).activePlayers[0]
            assertEquals((dealer + i) % 4, seat)
            if (seat == 0) (deal.players[0] as GamePlayer).pass()
            else Game.instance.onGameMessage(mapOf("event" to "take", "player" to players[deal.localToServer(seat)].id, "color" to -1000, "index" to i))
            looper.idleFor(Duration.ofMillis(300))
        }
        looper.idleFor(Duration.ofSeconds(3))
        // The four relayed and local passes caused the same redeal as four local passes.
        assertEquals((dealer + 1) % 4, deal.dealer)
    }

    @Test
    fun aResumedGameReplaysTheServersHistoryAtOnce() {
        val players = ArrayList(listOf("p0", "p1", "p2", "p3").map { buildPlayer(mapOf("id" to it, "username" to it)) })
        AppViewModel.instance.player.value = players[1]
        Game.instance.mode = GameMode.Multiplayer
        Game.instance.start(7L, players, "p0", "g1", false, null)
        val dealer = deal().dealer
        // The history is four take messages, one from each of the four seats after the dealer, in
        // bidding order.
        val passes = (1..4).map { i ->
            mapOf("event" to "take", "player" to players[deal().localToServer((dealer + i) % 4)].id, "color" to -1000, "index" to i)
        }
        Game.instance.resume(7L, players, "p0", "g1", false, null, ArrayList<Any?>(passes))
        screen()
        // Four passes in the history: redealt already, the next dealer's left bids.
        assertEquals((dealer + 1) % 4, deal().dealer)
        assertEquals((dealer + 2) % 4, (deal().stateMachine.current as GameStateTake).activePlayers[0])
        // After the replay the deal is no longer in fast mode.
        assertFalse(deal().isFastMode())
    }

    /** The AI's chances that each seat takes a ruffed trick stay chances: the seat still to play may hold hearts. */
    @Test
    fun aRuffedTricksWinChancesStayBetweenZeroAndOne() {
        val ai = AiController(deal().players[2] as GamePlayer)
        // Seat 3 is given four possible cards, three hearts and a club, each with probability 1.
        val seat3 = ai.opponents().first { it.position() == 3 }
        seat3.remainingCards.addAll(listOf(c(Suit.Heart, Rank.Seven), c(Suit.Heart, Rank.Ten), c(Suit.Heart, Rank.One), c(Suit.Club, Rank.Seven)))
        seat3.setPossibleCardsProba(arrayListOf(1.0, 1.0, 1.0, 1.0))
        // The trick so far is the heart king followed by the trump club nine.
        val chances = ai.computeWinProbabilities(arrayListOf(c(Suit.Heart, Rank.King), c(Suit.Club, Rank.Nine)), null, arrayListOf(0, 1), Trump.Club)
        // Index 1 is expected to win for certain and every other index to have no chance.
        assertArrayEquals(doubleArrayOf(0.0, 1.0, 0.0, 0.0), chances, 1e-9)
    }
}
