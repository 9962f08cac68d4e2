package app.ixdaza.multiplayer

import ixdaza.game.Card.Rank
import ixdaza.game.Card.Suit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Legal plays and announces as the hand finds them. */
class HandRulesTest {

    /**
     * The cards are scored cards, as Hand keeps them.
     */
    private fun c(suit: Suit, rank: Rank) = ScoredCard(suit, rank)

    /**
     * The hand's cards go into playedCards.
     */
    private fun hand(vararg cards: ScoredCard) = Hand().apply { playedCards.addAll(cards) }

    @Test
    fun theLeadSuitMustBeFollowedEvenAfterADiscard() {
        // The spade on the table is a discard. Hearts were led, so the heart in hand must still be
        // played.
        val h = hand(c(Suit.Heart, Rank.Seven), c(Suit.Spade, Rank.King))
        val trick = arrayListOf(c(Suit.Heart, Rank.King), c(Suit.Spade, Rank.Seven))
        assertTrue(h.canPlay(c(Suit.Heart, Rank.Seven), trick, Trump.Club))
        assertFalse(h.canPlay(c(Suit.Spade, Rank.King), trick, Trump.Club))
    }

    @Test
    fun aVoidMustTrumpAndOvertrumpUnlessThePartnerIsMaster() {
        // No hearts in hand, and clubs are trumps in the first cases.
        val h = hand(c(Suit.Club, Rank.Seven), c(Suit.Club, Rank.Jack), c(Suit.Spade, Rank.King))
        // The opponent leads: trumping is due, and over the trump already on the table.
        val opponentMaster = arrayListOf(c(Suit.Heart, Rank.One), c(Suit.Club, Rank.Nine))
        // With one card on the table the leader is an opponent. Played third, the first card is
        // the partner's and the second an opponent's.
        assertFalse(h.canPlay(c(Suit.Spade, Rank.King), arrayListOf(c(Suit.Heart, Rank.One)), Trump.Club))
        // The seven of clubs does not beat the nine on the table, but the jack does.
        assertFalse(h.canPlay(c(Suit.Club, Rank.Seven), opponentMaster, Trump.Club))
        assertTrue(h.canPlay(c(Suit.Club, Rank.Jack), opponentMaster, Trump.Club))
        // The partner's ace holds the trick: any card goes.
        val partnerMaster = arrayListOf(c(Suit.Heart, Rank.One), c(Suit.Heart, Rank.Seven))
        assertTrue(h.canPlay(c(Suit.Spade, Rank.King), partnerMaster, Trump.Club))
        // Sans atout: nothing to trump with.
        assertTrue(h.canPlay(c(Suit.Spade, Rank.King), arrayListOf(c(Suit.Heart, Rank.One)), Trump.SansAtout))
    }

    @Test
    fun announcesAreFoundAndRankedByKindThenHeight() {
        // Hearts 9, 10, J and Q, four nines, and a lone seven of clubs.
        val h = hand(
            c(Suit.Heart, Rank.Ten), c(Suit.Heart, Rank.Jack), c(Suit.Heart, Rank.Queen),
            c(Suit.Club, Rank.Nine), c(Suit.Spade, Rank.Nine), c(Suit.Diamond, Rank.Nine), c(Suit.Heart, Rank.Nine),
            c(Suit.Club, Rank.Seven),
        )
        val found = h.findAnnounces()
        val carre = found.single { it.level == AnnounceLevel.Carre }
        val run = found.single { it.level != AnnounceLevel.Carre }
        assertEquals(Rank.Nine, carre.rank)
        assertEquals(150, carre.points(Trump.Spade))
        // 9-10-J-Q of hearts is a cinquante topped by the queen.
        assertEquals(AnnounceLevel.Cinquante, run.level)
        assertEquals(Rank.Queen, run.rank)
        // Only the four hearts of the run are returned.
        assertEquals(4, h.findCardsForAnnounce(run).size)
        // A carre ranks above a cinquante whatever its height.
        assertEquals(1, carre.compareWith(run, Trump.Spade))
        // Equal runs: the one in trumps wins, otherwise nobody does.
        val spadeRun = Announce(AnnounceLevel.Cinquante, Suit.Spade, Rank.Queen)
        assertEquals(1, spadeRun.compareWith(run, Trump.Spade))
        assertEquals(0, spadeRun.compareWith(run, Trump.Club))
    }
}
