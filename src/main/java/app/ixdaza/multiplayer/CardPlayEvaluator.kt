/*
 * Picks bids and card plays for a computer player through hand-strength and trick-evaluation
 * heuristics. chooseBestBid rates the hand under each trump kind with scoreHand, adjusts those
 * ratings for the current highest bid and who made it, and raises its own bid while the best
 * rating leaves surplus. playBestCard refreshes each opponent's possible-card probabilities with
 * updateCardProbabilities, then scores every playable card through scoreTrick, which dispatches to
 * one of four evaluators that each combine scoreRemainingCards with per-seat odds from
 * computeWinProbabilities. Seats are numbers 0 to 3 taken mod 4, the partner sits two seats away,
 * and teams are the seat parities. The probability refresh must run before scoring, because
 * computeWinProbabilities reads the probability lists by index alongside possibleCards().
 */
package app.ixdaza.multiplayer

import engine.ActionType
import game.Game
import engine.GameAction
import kotlin.math.max
import kotlin.math.min
import ixdaza.game.Card
import kotlin.random.Random

/**
 * Used in casts so that lists of ScoredCard or possible cards can be passed to countSuit and
 * totalPoints as an ArrayList<Card>.
 */
private typealias CardList = ArrayList<Card>

/**
 * True when a takes b: same suit and stronger, or a is a trump while b is of another suit. The
 * relation is not symmetric; with hearts as trump, a heart seven beats a spade ace, but a club
 * discard never beats a spade, so an off-suit non-trump can never become the best card.
 */
private fun beats(ai: AiController, a: ScoredCard, b: ScoredCard, t: Trump): Boolean =
    (a.suit() == b.suit() && a.strength(t) > b.strength(t)) || (t.isTrump(a.suit()) && b.suit() != a.suit())

/**
 * Rates a hand for one trump kind by summing per-card values, a weighted matador total, a safety
 * bonus, void and singleton bonuses, a short-trump penalty and a king-queen pair bonus. For
 * example, a suit-trump hand holding the trump Jack and Nine gets 20 + 14, then matadorScores[0] =
 * 2 adds 2 * 17 * 0.25 = 8.5 and the safety bonus adds 2 / 8 * 10 + 10 = 12.5.
 */
fun scoreHand(cards: ArrayList<out Card>, trump: Trump): Double {
    var score = 0.0
    var matador = 0.0
    // Slot 0 collects trump cards under a suit trump, slot 1 side-suit cards under a suit trump,
    // slot 2 cards under any trump that is neither a suit nor ToutAtout, and slot 3 cards under
    // ToutAtout.
    val matadorScores = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    for (card in cards) {
        // The first matching branch wins, so a trump Jack always scores 20, a Nine needs at least
        // two cards of its suit, a One at least three, and any other trump gets 3 and a fifth of a
        // matador point.
        if (trump.isSuitTrump()) {
            if (trump.isTrump(card.suit())) {
                if (card.rank() == Card.Rank.Jack) {
                    score += 20; matadorScores[0]++
                } else if (card.rank() == Card.Rank.Nine && ScoredCard.scoring.countSuit(cards, card.suit()) > 1) {
                    score += 14; matadorScores[0]++
                } else if (card.rank() == Card.Rank.One && ScoredCard.scoring.countSuit(cards, card.suit()) > 2) {
                    score += 11; matadorScores[0]++
                } else {
                    score += 3; matadorScores[0] += 0.2
                }
            } else if (card.rank() == Card.Rank.One) {
                score += 11; matadorScores[1]++
            } else if (card.rank() == Card.Rank.Ten && ScoredCard.scoring.countSuit(cards, card.suit()) > 1) {
                score += 10; matadorScores[1]++
            } else if (card.rank() == Card.Rank.King && ScoredCard.scoring.countSuit(cards, card.suit()) > 2) {
                score += 4; matadorScores[1] += 0.8
            }
        } else if (trump == Trump.ToutAtout) {
            if (card.rank() == Card.Rank.Jack) {
                score += 14; matadorScores[3]++
            } else if (card.rank() == Card.Rank.Nine && ScoredCard.scoring.countSuit(cards, card.suit()) > 1) {
                score += 9; matadorScores[3]++
            } else if (card.rank() == Card.Rank.One && ScoredCard.scoring.countSuit(cards, card.suit()) > 2) {
                score += 6; matadorScores[3] += 0.8
            } else if (card.rank() == Card.Rank.Ten && ScoredCard.scoring.countSuit(cards, card.suit()) > 3) {
                score += 4; matadorScores[3] += 0.6
            }
        } else {
            if (card.rank() == Card.Rank.One) {
                score += 19; matadorScores[2]++
            } else if (card.rank() == Card.Rank.Ten && ScoredCard.scoring.countSuit(cards, card.suit()) > 1) {
                score += 10; matadorScores[2]++
            } else if (card.rank() == Card.Rank.King && ScoredCard.scoring.countSuit(cards, card.suit()) > 2){
                score += 4; matadorScores[2] += 0.8
            } else if (card.rank() == Card.Rank.Queen && ScoredCard.scoring.countSuit(cards, card.suit()) > 3) {
                score += 2; matadorScores[2] += 0.6
            }
        }
    }
    // Each slot has its own weight, all scaled by a quarter; three full trump honours under a suit
    // trump give 3 * 17 * 0.25 = 12.75.
    matador += matadorScores[0] * 17 * 0.25 + matadorScores[1] * 5 * 0.25 + matadorScores[2] * 5 * 0.25 + matadorScores[3] * 9 * 0.25
    // Every slot contributes a tenth of its eighth, plus a flat 10; slots summing to 4 give 4 / 8
    // * 10 + 10 = 15.
    var safetyBonus = 0.0
    matadorScores.forEach {
        safetyBonus += it / 8 * 10
    }
    safetyBonus += 10
    score += matador
    score += safetyBonus
    // Each suit, the trump suit included, earns 10 when absent and 3 when held once; fewer than
    // three trumps then costs 40. The non-null assertion relies on isSuitTrump implying a trump
    // suit.
    if (trump.isSuitTrump()) {
        val nbClubs = ScoredCard.scoring.countSuit(cards, Card.Suit.Club)
        val nbSpades = ScoredCard.scoring.countSuit(cards, Card.Suit.Spade)
        val nbHearts = ScoredCard.scoring.countSuit(cards, Card.Suit.Heart)
        val nbDiamonds = ScoredCard.scoring.countSuit(cards, Card.Suit.Diamond)
        when (nbClubs) {
            0 -> score += 10
            1 -> score += 3
        }
        when (nbSpades) {
            0 -> score += 10
            1 -> score += 3
        }
        when (nbHearts) {
            0 -> score += 10
            1 -> score += 3
        }
        when (nbDiamonds) {
            0 -> score += 10
            1 -> score += 3
        }
        if (ScoredCard.scoring.countSuit(cards, trump.trumpSuit()!!) < 3) {
            score -= 40
        }
    }
    // The pair bonus is only considered for hands already rated above 80.
    if (score > 80) {
        // Counts kings and queens per suit indexed by Suit.ordinal, for suits where countsBelote
        // holds; a count of 2 means both are held, worth 20 each.
        val marriedColors = intArrayOf(0,0,0,0)
        cards.forEach { card ->
            if (trump.countsBelote(card.suit()) &&
                (card.rank() == Card.Rank.King || card.rank() == Card.Rank.Queen)) {
                marriedColors[card.suit().ordinal]++
            }
        }
        marriedColors.indices.forEach { index ->
            if (marriedColors[index] == 2) {
                score += 20
            }
        }
    }
    return score
}

/**
 * For each opponent, gives every possible card the probability 1 / n, where n is that opponent
 * plus every other opponent whose possibleCards also contain the card. A card shared with one
 * other opponent gets 0.5, an exclusive card 1.0. The list is built in possibleCards() order,
 * which computeWinProbabilities relies on when pairing cards with probabilities by index.
 */
private fun updateCardProbabilities(ai: AiController) {
    ai.opponents().forEach { player ->
        val cardProbs = ArrayList<Double>()
        player.possibleCards().forEach { card ->
            var nbPlayers = 1.0
            ai.opponents().forEach { otherPlayer ->
                if (player != otherPlayer &&
                    otherPlayer.possibleCards().contains(card))
                    nbPlayers++
            }
            cardProbs.add(1 / nbPlayers)
        }
        player.setPossibleCardsProba(cardProbs)
    }
}

/**
 * Estimates what the hand left after the candidate is worth, card by card, from how many played
 * cards of each suit outrank it. nbCardsToBePlayed is how many players still follow in the trick
 * and askedColor the suit led or about to be led.
 */
private fun scoreRemainingCards(ai: AiController, remainingCards: ArrayList<ScoredCard>, trump: Trump, nbCardsToBePlayed: Int, askedColor: Card.Suit): Double {
    var score = 0.0
    // Set only when the next or previous seat may hold a trump of a suit-trump contract; the
    // assignment inside runs only when that count is positive, so it can only ever turn the flag
    // on.
    var atLeast1EnnemyTrump = false
    ai.opponents().forEach { player ->
        if (
            (player.position() == (ai.player().position() + 1) % 4 || player.position() == (ai.player().position() + 3) % 4) &&
            trump.isSuitTrump() &&
            ScoredCard.scoring.countSuit(player.possibleCards() as CardList, trump.trumpSuit()!!) > 0
        ) {
            atLeast1EnnemyTrump = ScoredCard.scoring.countSuit(player.possibleCards() as CardList, trump.trumpSuit()!!) > 0
        }
    }
    // better counts played cards of the same suit stronger than this card, worse those of equal or
    // lower strength.
    remainingCards.forEach { card ->
        var better = 0
        var worse = 0
        ai.playedCards().forEach { it ->
            if (it.suit() == card.suit()) {
                if (it.strength(trump) > card.strength(trump)) {
                    better++
                } else {
                    worse++
                }
            }
        }
        var ennemyTrumpFactor = 1.0
        // No played card outranks this one. A side-suit card is discounted by min(1, worse / 5)
        // when a neighbour may ruff: with worse = 2 and 10 points it adds (5 + 10) * 0.4 = 6. A
        // top trump adds a further 20.
        if (better == 0) {
            if (!trump.isTrump(card.suit())) {
                if (atLeast1EnnemyTrump) {
                    ennemyTrumpFactor = min(1.0, worse.toDouble() / 5)
                }
            }
            score += (5 + card.points(trump)) * ennemyTrumpFactor
            if (trump.isTrump(card.suit())) {
                score += 20.0
            }
        } else if (better == 1 && worse > 3) {
            if (ScoredCard.scoring.countSuit(remainingCards as CardList, card.suit()) > 1) {
                // I have many cards of the same suit
                if (!trump.isTrump(card.suit())) {
                    if (atLeast1EnnemyTrump) {
                        ennemyTrumpFactor = min(1.0, (worse-2).toDouble() / 5)
                    }
                }
                score += (5 + card.points(trump)) * ennemyTrumpFactor
                if (trump.isTrump(card.suit())) {
                    score += 10.0
                }
            } else if (nbCardsToBePlayed > 0 && card.suit() == askedColor) {
                val casualtyFactor = 0.3 * nbCardsToBePlayed
                if (!trump.isTrump(card.suit())) {
                    if (atLeast1EnnemyTrump) {
                        ennemyTrumpFactor = min(1.0, (worse+1-nbCardsToBePlayed).toDouble() / 4)
                    }
                }
                score += (5 + card.points(trump)) * ennemyTrumpFactor * casualtyFactor
                if (trump.isTrump(card.suit())) {
                    score += 10
                }
            }
        } else if (better > 0) {
            if (ScoredCard.scoring.countSuit(remainingCards as CardList, card.suit()) == 1) {
                score -= card.points(trump) * better /
                        max(1.0, nbCardsToBePlayed.toDouble())
            }
        }
    }
    return score
}

/**
 * Rates a candidate lead, starting from 1000 plus the value of the rest of the hand. Bonuses
 * favour following the partner's last suit and leading trumps while a neighbour may still hold
 * some; leading trumps into neighbours with none costs 500. Win odds come from
 * computeWinProbabilities with the candidate as the lead card.
 */
private fun scoreLeadPlay(ai: AiController, lastCards: ArrayList<ScoredCard>, card: ScoredCard, trump: Trump): Double {
    val remainingCards = ArrayList<ScoredCard>()
    // The cast assumes the hand's card list already holds ScoredCard entries.
    remainingCards.addAll(ai.player().hand().cards() as ArrayList<ScoredCard>)
    val iPlayerNumber = ai.player().position()
    // The candidate card is no longer part of the remaining hand
    remainingCards.removeAll { card == it }
    // Who has played higher ?
    val hasHigher = ai.playedCards().any { it.suit() == card.suit() && it.strength(trump) > card.strength(trump) }
    val mayCapture = !hasHigher
    val whosePlaying = ArrayList<Int>()
    // Maps each card already in the trick to its seat, counting back from this player; at seat 1
    // with two cards down, index 0 is seat (1 + 4 - 2) % 4 = 3 and index 1 is seat 0.
    lastCards.indices.forEach { index ->
        whosePlaying.add((iPlayerNumber + 4 - (lastCards.size - index)) % 4)
    }
    val winnerProbas = ai.computeWinProbabilities(lastCards, card, whosePlaying, trump)
    val partnerNumber = (iPlayerNumber + 2) % 4
    val nextNumber = (iPlayerNumber + 1) % 4
    val previousNumber = (iPlayerNumber + 3) % 4
    // Falls back to the first opponent entry when none sits at partnerNumber.
    var partner = ai.opponents()[0]
    var nbEnnemyTrumps = 0
    // Sums possible trumps of both neighbours, so a card possible for both counts twice; stays 0
    // unless the contract has a trump suit.
    ai.opponents().forEach { player ->
        if (player.position() == nextNumber ||
            player.position() == previousNumber) {
            if (trump.isSuitTrump())
                nbEnnemyTrumps += ScoredCard.scoring.countSuit(player.possibleCards() as CardList, trump.trumpSuit()!!)
        }
        if (player.position() == partnerNumber) {
            partner = player
        }
    }
    // Three players follow a lead, and the candidate's suit becomes the asked colour.
    var score = 1000 +
            scoreRemainingCards(ai, remainingCards, trump, 3, card.suit())
    if (partner.lastCard()?.suit() == card.suit()) {
        score += 50
    }

    // Cards of the same suit than played card superior than mine
    remainingCards.forEach { cardkiller ->
        if (cardkiller.suit() == card.suit()) {
            ai.playedCards().forEach { played ->
                if (played.suit() == cardkiller.suit() && played.strength(trump) > cardkiller.strength(trump)) {
                    return@forEach
                }
            }
        }
    }
    // Leading trump while a neighbour may hold trump adds 200, then 10 + 9 * points if no played
    // trump outranks the candidate, else the candidate's points are subtracted. A card worth 2
    // points adds 200 + 28.
    if (nbEnnemyTrumps > 0 && card.suit() == trump.trumpSuit()) {
        score += 200
        var killerPresent = 0
        ai.playedCards().forEach { played ->
            if (played.suit() == card.suit() && played.strength(trump) > card.strength(trump)) {
                killerPresent = 1
                // return@forEach ends only the current lambda call, so the scan goes on; setting
                // the flag again changes nothing.
                return@forEach
            }
        }
        if (killerPresent == 0) {
            score += 10 + 9 * card.points(trump)
        } else if (killerPresent == 1) {
            score -= card.points(trump)
        } else {
            score += 20 - killerPresent * 10
        }
    }
    // Applies only to suit-trump contracts, since trumpSuit() must be non-null.
    if (trump.trumpSuit() != null && nbEnnemyTrumps == 0 && card.suit() == trump.trumpSuit())
        score -= 500
    // An uncapturable card adds ten times its points; otherwise the ten-fold points are scaled by
    // my team's win odds minus the other team's, a factor between -1 and 1.
    if (trump.isSuitTrump()) {
        if (mayCapture) {
            score += 10 * card.points(trump)
        } else {
            score += 10 * card.points(trump) *
                    (winnerProbas[iPlayerNumber] + winnerProbas[partnerNumber]
                            - winnerProbas[nextNumber] - winnerProbas[previousNumber])
            if (ScoredCard.scoring.countSuit(ai.playedCards() as CardList, card.suit()) < 3) {
                if (nbEnnemyTrumps > 0) {
                    score += 10 - card.points(trump)
                }
            }
        }
    }
    // Below 0.7 combined odds for me and my partner, the candidate's points are weighed as likely
    // lost: 10 points at odds 0.4 cost 10 * 0.6 = 6.
    if (winnerProbas[iPlayerNumber] + winnerProbas[partnerNumber] < 0.7) {
        score -= card.points(trump) * (1-winnerProbas[iPlayerNumber]-winnerProbas[partnerNumber])
    }

    return score
}

/**
 * Same skeleton as scoreLeadPlay; scoreTrick uses it for the defending side's lead. It differs in
 * the trump block: it rewards holding more trumps than both neighbours may hold, and a trump lead
 * into neighbours with no trumps costs 200.
 */
private fun scoreFollowPlay(ai: AiController, lastCards: ArrayList<ScoredCard>, card: ScoredCard, trump: Trump): Double {
    val remainingCards = ArrayList<ScoredCard>()
    remainingCards.addAll(ai.player().hand().cards() as ArrayList<ScoredCard>)
    val iPlayerNumber = ai.player().position()
    // The candidate card is no longer part of the remaining hand
    remainingCards.removeAll { card == it }
    // Who has played higher ?
    val hasHigher = ai.playedCards().any { it.suit() == card.suit() && it.strength(trump) > card.strength(trump) }
    val mayCapture = !hasHigher
    val whosePlaying = ArrayList<Int>()
    lastCards.indices.forEach { index ->
        whosePlaying.add((iPlayerNumber + 4 - (lastCards.size - index)) % 4)
    }
    val winnerProbas = ai.computeWinProbabilities(lastCards, card, whosePlaying, trump)
    val partnerNumber = (iPlayerNumber + 2) % 4
    val nextNumber = (iPlayerNumber + 1) % 4
    val previousNumber = (iPlayerNumber + 3) % 4
    var partner = ai.opponents()[0]
    var nbEnnemyTrumps = 0
    ai.opponents().forEach { player ->
        if (player.position() == nextNumber ||
            player.position() == previousNumber) {
            if (trump.isSuitTrump())
                nbEnnemyTrumps += ScoredCard.scoring.countSuit(player.possibleCards() as CardList, trump.trumpSuit()!!)
        }
        if (player.position() == partnerNumber) {
            partner = player
        }
    }
    var score = 1000 +
            scoreRemainingCards(ai, remainingCards, trump, 3, card.suit())
    if (partner.lastCard()?.suit() == card.suit()) {
        score += 50
    }

    // Cards of the same suit than played card superior than mine
    remainingCards.forEach { cardkiller ->
        if (cardkiller.suit() == card.suit()) {
            ai.playedCards().forEach { played ->
                if (played.suit() == cardkiller.suit() && played.strength(trump) > cardkiller.strength(trump)) {
                    return@forEach
                }
            }
        }
    }
    // Does not require the candidate to be a trump; with neighbours' possible trumps 2 and 3
    // trumps left in hand it adds 100, then points + 10, or subtracts 200 when a played card of
    // the candidate's suit outranks it.
    if (trump.trumpSuit() != null && nbEnnemyTrumps > 0 &&
        nbEnnemyTrumps < ScoredCard.scoring.countSuit(remainingCards as CardList, trump.trumpSuit()!!)) {
        score += 100
        var killerPresent = false
        ai.playedCards().forEach { played ->
            if (played.suit() == card.suit() && played.strength(trump) > card.strength(trump)) {
                killerPresent = true
                return@forEach
            }
        }
        if (!killerPresent) {
            score += card.points(trump) + 10
        } else {
            score -= 200
        }
    }
    if (trump.trumpSuit() != null && nbEnnemyTrumps == 0 && card.suit() == trump.trumpSuit())
        score -= 200
    if (trump.isSuitTrump()) {
        if (mayCapture) {
            score += 10 * card.points(trump)
        } else {
            score += 10 * card.points(trump) *
                (winnerProbas[iPlayerNumber] + winnerProbas[partnerNumber]
                        - winnerProbas[nextNumber] - winnerProbas[previousNumber])
            if (ScoredCard.scoring.countSuit(ai.playedCards() as CardList, card.suit()) < 3) {
                if (nbEnnemyTrumps > 0) {
                    score += 10 - card.points(trump)
                }
            }
        }
    }
    if (winnerProbas[iPlayerNumber] + winnerProbas[partnerNumber] < 0.7) {
        score -= card.points(trump) * (1-winnerProbas[iPlayerNumber]-winnerProbas[partnerNumber])
    }

    return score
}

/**
 * Chooses the evaluator for one candidate. The side whose seat parity differs from announceTeam
 * switches to the defensive pair once any trump is among playedCards() and the hand holds no more
 * trumps than that count: 3 played and 2 held qualifies. An empty trick means a lead.
 */
fun AiController.scoreTrick(lastCards: ArrayList<ScoredCard>, trick: ScoredCard, trump: Trump): Double {
    val deal = Game.instance().currentDeal() as MultiplayerIxdazaGame
    val mustCapture = deal.announceTeam == player().position() % 2
    val nbTrumpAnnounce =
        if (trump.isSuitTrump())
            ScoredCard.scoring.countSuit(playedCards() as CardList, trump.trumpSuit()!!)
        else 0
    val nbTrumpLates = if (trump.isSuitTrump()) {
        ScoredCard.scoring.countSuit(player().hand().cards(), trump.trumpSuit()!!)
    } else 0
    // The defending side switches to the defensive evaluations
    if (!mustCapture && nbTrumpAnnounce != 0 && nbTrumpLates <= nbTrumpAnnounce) {
        if (lastCards.size == 0) {
            return scoreFollowPlay(this, lastCards, trick, trump)
        } else {
            return scoreTrumpingTrick(this, lastCards, trick, trump)
        }
    } else {
        if (lastCards.size == 0) {
            return scoreLeadPlay(this, lastCards, trick, trump)
        } else {
            return scoreCoveringTrick(this, lastCards, trick, trump)
        }
    }
}

/**
 * Rates a card played onto a started trick, weighing the points it would add against both teams'
 * win odds with and without it. Returns 0 for an empty trick; otherwise the result starts at 1000
 * plus the remaining-hand value.
 */
private fun scoreCoveringTrick(ai: AiController, lastCards: ArrayList<ScoredCard>, card: ScoredCard, trump: Trump): Double {
    if (lastCards.size == 0) return 0.0

    val leadCard = lastCards[0]
    val remainingCards = ArrayList<ScoredCard>()
    remainingCards.addAll(ai.player().hand().cards() as ArrayList<ScoredCard>)
    val iPlayerNumber = ai.player().position()
    // Points already on the table plus the candidate's own.
    var capturedPoints = ScoredCard.scoring.totalPoints(lastCards, trump) + card.points(trump)
    // The candidate card is no longer part of the remaining hand
    remainingCards.removeAll { card == it }
    // Who has played higher ? And how much ?
    val betterSuitCards = ai.playedCards().count { it.suit() == card.suit() && it.strength(trump) > card.strength(trump) }
    val mayCapture = betterSuitCards == 0
    // Played cards of the candidate's suit that do not outrank it; with betterSuitCards it later
    // tells how much of the suit is out.
    val remainingSuitCards = ai.playedCards().count { it.suit() == card.suit() && it.strength(trump) <= card.strength(trump) }
    var winnerProbas: DoubleArray
    var winnerProbaWithCard: DoubleArray
    val whosePlaying = ArrayList<Int>()
    lastCards.indices.forEach { index ->
        whosePlaying.add((iPlayerNumber + 4 - (lastCards.size - index)) % 4)
    }
    // Players still to follow; with one card down, two remain, and zero means this player is
    // fourth.
    val nbCardsToBePlayed = 3 - (lastCards.size)
    // The odds without the card show who wins if it changes nothing; the odds with it drive the
    // weighting below.
    winnerProbas = ai.computeWinProbabilities(lastCards, null, whosePlaying, trump)
    winnerProbaWithCard = ai.computeWinProbabilities(lastCards, card, whosePlaying, trump)
    val partnerNumber = (iPlayerNumber + 2) % 4
    val nextNumber = (iPlayerNumber + 1) % 4
    val previousNumber = (iPlayerNumber + 3) % 4
    var partner = ai.opponents()[0]
    var nbEnnemyTrumps = 0
    ai.opponents().forEach { player ->
        if (player.position() == nextNumber ||
            player.position() == previousNumber) {
            if (trump.isSuitTrump())
                nbEnnemyTrumps += ScoredCard.scoring.countSuit(player.possibleCards() as CardList, trump.trumpSuit()!!)
        }
        if (player.position() == partnerNumber) {
            partner = player
        }
    }
    var score = 1000 +
        scoreRemainingCards(ai, remainingCards, trump, nbCardsToBePlayed, leadCard.suit())
    val lastTrick = nbCardsToBePlayed == 0
    val playerWinning = ai.isWinning(lastCards, leadCard, card)
    // lastCards[size - 2] is the card from seat (me + 2) % 4, the partner seat, so this asks
    // whether the partner's card is currently winning.
    val havePlayedBeforePartner = lastCards.size >= 2
            && ai.isWinning(lastCards, leadCard, lastCards[lastCards.size-2])
    val myTeamProba = winnerProbaWithCard[iPlayerNumber] + winnerProbaWithCard[partnerNumber]
    val otherTeamProba = winnerProbaWithCard[nextNumber] + winnerProbaWithCard[previousNumber]
    // My team's odds minus the other's, lowered a further 0.25 unless my team leads by at least
    // 0.1: 0.5 against 0.45 gives 0.05 - 0.25 = -0.2.
    var weighting = myTeamProba - otherTeamProba
    if (myTeamProba < otherTeamProba + 0.1) {
        weighting -= 0.25
    }
    // Partner winning and neither neighbour above 0.1 before my card: overtaking the partner costs
    // 50 * (2 - otherTeamProba), plus 50 more if nothing of the suit outranks the card; otherwise
    // the captured points are weighted. The score is final here.
    if (havePlayedBeforePartner &&
            winnerProbas[nextNumber] < 0.1 &&
            winnerProbas[previousNumber] < 0.1) {
        if (playerWinning) {
            score -= 50 * (2 - otherTeamProba)
            if (betterSuitCards == 0) {
                score -= 50
            }
        } else {
            score += (capturedPoints.toDouble()) * weighting
        }
        return score
    } else {
        score += (capturedPoints.toDouble()) * weighting
        if (havePlayedBeforePartner) {
            // Ruffing a side suit after the partner's card costs 100.
            if (trump.isTrump(card.suit()) && card.suit() != leadCard.suit()) {
                score -= 100
            }
        }
    }
    // As fourth player the outcome is fixed, so only the captured points count.
    if (lastTrick) {
        return score
    }
    if (playerWinning) {
        if (mayCapture) {
            // Ruffing with a Jack, Nine or One returns without the capture bonus, so lower trumps
            // rank higher for the ruff.
            if (trump.isTrump(card.suit()) && card.suit() != leadCard.suit()) {
                // Trumping: high trumps are kept back
                if (card.rank() == Card.Rank.Jack
                    || card.rank() == Card.Rank.Nine
                    || card.rank() == Card.Rank.One) {
                    return score
                } else {
                    score += (5 + card.points(trump)) * weighting
                }
            } else {
                score += (5 + card.points(trump)) * weighting
            }
            if (card.suit() == leadCard.suit()) {
                score += 2 * weighting
            }
        } else {
            // When a stronger card of the suit is out, the loss scales with how many are out while
            // fewer than five of the suit are played, and is halved points beyond that.
            if (remainingSuitCards + betterSuitCards < 5) {
                score -= betterSuitCards * card.points(trump)
            } else {
                score -= 0.5 * card.points(trump)
            }
        }
    } else {
        // Not winning the trick costs four times the points it would hold.
        score -= 4.0 * capturedPoints
    }
    return score
}

/**
 * Defensive counterpart of scoreCoveringTrick. When the partner wins and neighbours look weak,
 * overtaking is only penalised if no neighbour may hold trumps, and ruffing a side suit always
 * costs 100 there. High trumps are not held back when ruffing.
 */
private fun scoreTrumpingTrick(ai: AiController, lastCards: ArrayList<ScoredCard>, card: ScoredCard, trump: Trump): Double {
    if (lastCards.size == 0) return 0.0

    val leadCard = lastCards[0]
    val remainingCards = ArrayList<ScoredCard>()
    remainingCards.addAll(ai.player().hand().cards() as ArrayList<ScoredCard>)
    val iPlayerNumber = ai.player().position()
    val capturedPoints = ScoredCard.scoring.totalPoints(lastCards, trump) + card.points(trump)
    // The candidate card is no longer part of the remaining hand
    remainingCards.removeAll { card == it }
    // Who has played higher ? And how much ?
    val betterSuitCards = ai.playedCards().count { it.suit() == card.suit() && it.strength(trump) > card.strength(trump) }
    val mayCapture = betterSuitCards == 0
    val remainingSuitCards = ai.playedCards().count { it.suit() == card.suit() && it.strength(trump) <= card.strength(trump) }
    var winnerProbas: DoubleArray
    var winnerProbaWithCard: DoubleArray
    val whosePlaying = ArrayList<Int>()
    lastCards.indices.forEach { index ->
        whosePlaying.add((iPlayerNumber + 4 - (lastCards.size - index)) % 4)
    }
    val nbCardsToBePlayed = 3 - (lastCards.size)
    winnerProbas = ai.computeWinProbabilities(lastCards, null, whosePlaying, trump)
    winnerProbaWithCard = ai.computeWinProbabilities(lastCards, card, whosePlaying, trump)
    val partnerNumber = (iPlayerNumber + 2) % 4
    val nextNumber = (iPlayerNumber + 1) % 4
    val previousNumber = (iPlayerNumber + 3) % 4
    var partner = ai.opponents()[0]
    var nbEnnemyTrumps = 0
    ai.opponents().forEach { player ->
        if (player.position() == nextNumber ||
            player.position() == previousNumber) {
            if (trump.isSuitTrump())
                nbEnnemyTrumps += ScoredCard.scoring.countSuit(player.possibleCards() as CardList, trump.trumpSuit()!!)
        }
        if (player.position() == partnerNumber) {
            partner = player
        }
    }
    var score = 1000 +
            scoreRemainingCards(ai, remainingCards, trump, nbCardsToBePlayed, leadCard.suit())
    val lastTrick = nbCardsToBePlayed == 0
    val playerWinning = ai.isWinning(lastCards, leadCard, card)
    val havePlayedBeforePartner = lastCards.size >= 2
            && ai.isWinning(lastCards, leadCard, lastCards[lastCards.size-2])
    val myTeamProba = winnerProbaWithCard[iPlayerNumber] + winnerProbaWithCard[partnerNumber]
    val otherTeamProba = winnerProbaWithCard[nextNumber] + winnerProbaWithCard[previousNumber]
    var weighting = myTeamProba - otherTeamProba
    if (myTeamProba < otherTeamProba + 0.1) {
        weighting -= 0.25
    }
    if (havePlayedBeforePartner &&
        winnerProbas[nextNumber] < 0.1 &&
        winnerProbas[previousNumber] < 0.1) {
        if (playerWinning) {
            if (nbEnnemyTrumps == 0) {
                score -= 50 * (2 - otherTeamProba)
            } else {
                score += (capturedPoints.toDouble()) * weighting
            }
        } else {
            score += (capturedPoints.toDouble()) * weighting
        }
        if (trump.isTrump(card.suit()) && card.suit() != leadCard.suit()) {
            score -= 100
        }
        return score
    } else {
        score += (capturedPoints.toDouble()) * weighting
        if (havePlayedBeforePartner) {
            if (trump.isTrump(card.suit()) && card.suit() != leadCard.suit()) {
                score -= 100
            }
        }
    }
    if (lastTrick) {
        return score
    }
    if (playerWinning) {
        if (mayCapture) {
            if (trump.isTrump(card.suit()) && card.suit() != leadCard.suit()) {
                score += (5 + card.points(trump)) * weighting
            } else {
                score += (5 + card.points(trump)) * weighting
            }
            if (card.suit() == leadCard.suit()) {
                score += 2 * weighting
            }
        } else {
            if (remainingSuitCards + betterSuitCards < 5) {
                score -= betterSuitCards * card.points(trump)
            } else {
                score -= 0.5 * card.points(trump)
            }
        }
    } else {
        score -= 4.0 * capturedPoints
    }
    return score
}

/**
 * Returns each seat's chance of taking the trick. playedIndex must give the seat of each entry in
 * lastCards, in order. Seats that played get 1 or 0 depending on whether their card is best, and
 * this player's seat gets 1 only when trick is best. Opponents still to play get an estimate from
 * their possible cards, the known seats are scaled down by the chance someone later overtakes, and
 * the array is normalised to sum 1.
 */
fun AiController.computeWinProbabilities(lastCards: ArrayList<ScoredCard>, trick: ScoredCard?, playedIndex: ArrayList<Int>, trump: Trump): DoubleArray {
    val finalWinProbas: DoubleArray
    var bestCard: ScoredCard
    val leadCard: ScoredCard? = if (lastCards.size == 0) trick else lastCards.first()
    finalWinProbas = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    if (leadCard == null) {
        // With no card down and no candidate, every seat gets an even 0.25.
        return doubleArrayOf(0.25, 0.25, 0.25, 0.25)
    }
    bestCard = leadCard
    for (it in lastCards) {
        if (beats(this, it, bestCard, trump))
            bestCard = it
    }
    if (trick != null && beats(this, trick, bestCard, trump)) {
        bestCard = trick
    }
    for (playerIndex in 0 until playedIndex.size) {
        val curCard = lastCards[playerIndex]
        finalWinProbas[playedIndex[playerIndex]] = if (curCard == bestCard) 1.0 else 0.0
    }
    finalWinProbas[player().position()] = if (trick == bestCard) 1.0 else 0.0
    // With three seats known plus this one, the outcome is certain and needs no estimate.
    if (playedIndex.size >= 3) return finalWinProbas
    // True when a trump on a side suit currently leads the trick.
    val trumping = (bestCard.suit() != leadCard.suit())
    var nbUnknown = 0.0
    opponents().forEach { player ->
        if (!playedIndex.contains(player.position())) {
            val nbCards = player.possibleCards().size
            var atLeastOneStronger = 0.0
            var atLeastOneTrump = 0.0
            var atLeastOneWeaker = 0.0
            for (cardIndex in 0 until nbCards) {
                val currentCard = player.possibleCards()[cardIndex]
                val currentProba = player.possibleCardsProba()[cardIndex]
                if (currentCard.suit() == leadCard.suit()) {
                    if (currentCard.strength(trump) > bestCard.strength(trump)) {
                        // Accumulates the chance of holding at least one such card, treating cards
                        // as independent: two cards at 0.5 each give 0.5, then 0.5 + 0.5 * 0.5 =
                        // 0.75.
                        atLeastOneStronger += (1.0 - atLeastOneStronger) * currentProba
                    } else {
                        atLeastOneWeaker += (1.0 - atLeastOneWeaker) * currentProba
                    }
                } else {
                    if (trump.isTrump(currentCard.suit())) {
                        atLeastOneTrump += (1.0 - atLeastOneTrump) * currentProba
                    }
                }
            }
            if (trumping) {
                // When the best card is already a trump on a side suit, a later player can only
                // overtake by trumping, which needs a trump and no card of the led suit, neither
                // a weaker nor a stronger one.
                finalWinProbas[player.position()] =
                    atLeastOneTrump * (1.0 - atLeastOneWeaker) * (1.0 - atLeastOneStronger)
            } else {
                // Without a ruff on the table, any stronger card of the led suit wins; failing
                // that, a trump wins only when no led-suit card forces following.
                if (atLeastOneStronger > 0) {
                    finalWinProbas[player.position()] = atLeastOneStronger
                } else {
                    finalWinProbas[player.position()] = atLeastOneTrump * (1.0 - atLeastOneWeaker)
                }
            }
            nbUnknown += finalWinProbas[player.position()]
        }
    }
    var globalProba = 0.0
    for (i in 0 until 4) {
        if (playedIndex.contains(i) || i == player().position()) {
            // Known seats keep only the share not taken by later players: seat 3 leading at 1.0
            // with an unknown seat at 0.6 drops to 0.4, and the total becomes 1.0. Above 1, known
            // seats fall to 0.
            finalWinProbas[i] *= max(1.0 - nbUnknown, 0.0)
        }
        globalProba += finalWinProbas[i]
    }
    if (globalProba > 0) {
        for (i in 0 until 4) {
            finalWinProbas[i] /= globalProba
        }
    }
    return finalWinProbas
}

/**
 * Returns a pair: trump ordinal and bid, [-1, 0] to pass, or [-2, 0] per the comment below. Passes
 * when the deal's multiplier is positive or the highest bid is above 150. A trailing team, behind
 * by more than 50, rates its hand 10 higher.
 */
fun AiController.chooseBestBid(): IntArray {
    val deal = Game.instance().currentDeal() as MultiplayerIxdazaGame
    val bidderNumber = deal.bidderIndex
    val trump = deal.trumpSuit
    val bestOffer = deal.roundBonus
    val coinched = deal.multiplier
    if (coinched > 0 || bestOffer > 150) {
        return intArrayOf(-1, 0)
    }
    // Opening bids start at 80, otherwise 10 above the highest bid.
    var requestBid = if (bestOffer == 0) 80 else bestOffer + 10
    val hand = ArrayList<Card>()
    hand.addAll(player().hand().cards() as ArrayList<ScoredCard>)
    var requestedScore = requestBid.toDouble()
    val scores = deal.totalScores
    var halfPointFactor = player().position()
    val halfBidding = if (scores[halfPointFactor % 2] < scores[(halfPointFactor + 1)%2] - 50) 10 else 0
    var spadesHandScore = scoreHand(hand, Trump.Spade)
    var heartHandScore = scoreHand(hand, Trump.Heart)
    var diamondsHandScore = scoreHand(hand, Trump.Diamond)
    var clubsHandScore = scoreHand(hand, Trump.Club)
    // SansAtout and ToutAtout are both rated only when isSansAtoutAllowed; otherwise they score 0.
    var noTrumpsHandScore = if ((Game.instance().currentRules() as IxdazaRules).isSansAtoutAllowed)
        scoreHand(hand, Trump.SansAtout) else 0.0
    var allTrumpsHandScore = if ((Game.instance().currentRules() as IxdazaRules).isSansAtoutAllowed)
        scoreHand(hand, Trump.ToutAtout) else 0.0
    var newRequestBid = 0.0
    // Adjusts only when a bid exists whose trump is not the one this player announced, compared by
    // ordinal against announcedTrump().
    if (bestOffer > 0 && !(trump != null && trump.ordinal == announcedTrump())) {
        if (bidderNumber % 2 == player().position() % 2) {
            // My team is bidding
            when (trump) {
                Trump.Club -> {
                    if (bestOffer == 80 && hand.contains(ScoredCard(Card.Suit.Club, Card.Rank.Jack))
                    ) {
                        clubsHandScore = bestOffer + 29.0
                    } else if (bestOffer == 80 && hand.contains(ScoredCard(Card.Suit.Club, Card.Rank.Nine)) ||
                        bestOffer <= 100 && noTrumpsHandScore > 40) {
                        clubsHandScore = bestOffer + 19.0
                    }
                    allTrumpsHandScore += 10.0
                }
                Trump.Diamond -> {
                    if (bestOffer == 80 && hand.contains(ScoredCard(Card.Suit.Diamond, Card.Rank.Jack))
                    ) {
                        diamondsHandScore = bestOffer + 29.0
                    } else if (bestOffer == 80 && hand.contains(ScoredCard(Card.Suit.Diamond, Card.Rank.Nine)) ||
                        bestOffer <= 100 && noTrumpsHandScore > 40) {
                        diamondsHandScore = bestOffer + 19.0
                    }
                    allTrumpsHandScore += 10.0
                }
                Trump.Heart -> {
                    if (bestOffer == 80 && hand.contains(ScoredCard(Card.Suit.Heart, Card.Rank.Jack))
                    ) {
                        heartHandScore = bestOffer + 29.0
                    } else if (bestOffer == 80 && hand.contains(ScoredCard(Card.Suit.Heart, Card.Rank.Nine)) ||
                        bestOffer <= 100 && noTrumpsHandScore > 40) {
                        heartHandScore = bestOffer + 19.0
                    }
                    allTrumpsHandScore += 10.0
                }
                Trump.Spade -> {
                    if (bestOffer == 80 && hand.contains(ScoredCard(Card.Suit.Spade, Card.Rank.Jack))
                    ) {
                        spadesHandScore = bestOffer + 29.0
                    } else if (bestOffer == 80 && hand.contains(ScoredCard(Card.Suit.Spade, Card.Rank.Nine)) ||
                        bestOffer <= 100 && noTrumpsHandScore > 40) {
                        spadesHandScore = bestOffer + 19.0
                    }
                    allTrumpsHandScore += 10.0
                }
                Trump.SansAtout -> {
                    spadesHandScore += 10
                    heartHandScore += 10
                    diamondsHandScore += 10
                    clubsHandScore += 10
                    // Blends own rating with the partner's bid: own 50 at a bid of 90 gives 15 +
                    // 72 = 87.
                    noTrumpsHandScore = 0.3 * noTrumpsHandScore + 0.8 * bestOffer
                }
                Trump.ToutAtout -> {
                    allTrumpsHandScore = 0.3 * allTrumpsHandScore + 0.8 * bestOffer
                }
                else -> {}
            }
        } else {
            // An opponent's bid is judged by this hand's rating of the same trump.
            when (trump) {
                Trump.Club -> {
                    newRequestBid = clubsHandScore
                }
                Trump.Diamond -> {
                    newRequestBid = diamondsHandScore
                }
                Trump.Heart -> {
                    newRequestBid = heartHandScore
                }
                Trump.Spade -> {
                    newRequestBid = spadesHandScore
                }
                Trump.SansAtout -> {
                    newRequestBid = noTrumpsHandScore
                }
                Trump.ToutAtout -> {
                    newRequestBid = allTrumpsHandScore
                }
                else -> {}
            }
            // An opponent bid is met with -2, presumably ixdaza, when this hand rates that trump
            // above 1.5 × the points left to them. At 80 the threshold is 123.
            if (newRequestBid > (162-bestOffer)*1.5) {
                return intArrayOf(-2, 0)
            }
        }
    }

    val result = bestSuit(spadesHandScore, heartHandScore, diamondsHandScore, clubsHandScore, noTrumpsHandScore, allTrumpsHandScore)
    // The top rating among the six trump kinds, with its trump as an Int used directly as the
    // bid's first element.
    val maxScore = result.first + halfBidding
    val bestTrump = result.second
    if (maxScore >= requestedScore) {
        // Surplus above the request less 15; each raise of 10 spends 12. At 120 against 80 the
        // surplus 25 drives bids to 90, 100, 110, then stops at -11. No raise starts once the bid
        // reaches 150.
        requestedScore = maxScore - requestedScore - 15
        while (requestedScore >= 0 && requestBid < 150) {
            requestBid += 10
            requestedScore -= 12
        }
        // Records the trump so later rounds of bidding can recognise this player's own
        // announcement.
        announceTrump(bestTrump)
        return intArrayOf(bestTrump, requestBid)
    } else {
        return intArrayOf(-1, 0)
    }
}

/**
 * Plays the highest-scoring playable card for this player. The deal must have a trump set. The
 * cards on the table are copied and serve as lastCards for every candidate.
 */
fun AiController.playBestCard() {
    val deal = Game.instance().currentDeal() as MultiplayerIxdazaGame
    val trump = deal.trumpSuit!!
    val playedCards = ArrayList<ScoredCard>()
    playedCards.addAll(deal.playedCards)
    val possibleTricks = playableCards(playedCards, trump)
    if (possibleTricks.size == 0) return
    // Must precede scoring so computeWinProbabilities reads current probabilities.
    updateCardProbabilities(this)
    var numCard = 0
    var bestScore = -100000.0
    // With one playable card, scoring is skipped and index 0 is played.
    if (possibleTricks.size > 1) {
        for (i in possibleTricks.indices) {
            val tryCard = possibleTricks[i]
            val score = scoreTrick(playedCards, tryCard, trump)
            // Ties are broken at random
            if (score > bestScore ||
                (score == bestScore && Random.nextBoolean())) {
                bestScore = score
                numCard = i
            }
        }
    }
    val player = player().position()
    deal.applyAction(GameAction(ActionType.Play, player,
        cards = arrayListOf(possibleTricks[numCard]) as CardList))
}
