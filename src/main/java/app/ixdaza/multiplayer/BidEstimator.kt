/*
 * AiController extensions that make the computer player's decisions. chooseAnnounce rates the hand
 * under every trump with handValue, or with scoreHand for the no-suit trumps, picks the strongest
 * through bestSuit and bids only if it clears the target. playTurn rates each playable card with
 * trickValue, which weighs the cards already on the table and the controller's seenCards, and
 * plays the best one. The game state comes from Game.current(), whose deal must be a
 * MultiplayerIxdazaGame.
 */
package app.ixdaza.multiplayer

import ixdaza.game.Card
import engine.ActionType
import game.Game
import engine.GameAction
import kotlin.random.Random

/**
 * Heuristic hand strength for one trump, not actual card points. Each card in a suit the trump
 * allows adds 10, with a further 25 for the Jack, 15 for the Nine and 5 for the Ace, so a trump
 * Jack and a trump Nine give 60 before the point bonus.
 */
fun AiController.handValue(cards: ArrayList<ScoredCard>, trump: Trump): Double {
    var score = 0.0
    for (card in cards) {
        if (trump.allowsSuit(card.suit)) {
            score += 10.0
            when (card.rank) {
                Card.Rank.Jack -> score += 25.0
                Card.Rank.Nine -> score += 15.0
                Card.Rank.One -> score += 5.0
                else -> continue
            }
        } else if (trump == Trump.SansAtout) {
            when (card.rank) {
                Card.Rank.One -> score += 25.0
                else -> {
                    if (card.rank == Card.Rank.Ten && ScoredCard.scoring.countSuit(cards, card.suit) > 1) score += 10.0
                    continue
                }
            }
        } else {
            // Side suits under a suit trump add a little: 5 for an Ace, and 2 for a Ten that has
            // company in its suit.
            when (card.rank) {
                Card.Rank.One -> score += 5.0
                else -> {
                    if (card.rank == Card.Rank.Ten && ScoredCard.scoring.countSuit(cards, card.suit) > 1) score += 2.0
                    continue
                }
            }
        }
    }
    val scoring = ScoredCard.scoring
    val pointBonus = scoring.totalPoints(cards, trump)
    score += pointBonus
    // King and Queen of the same trump suit count as a belote
    val faceCountsBySuit = IntArray(4)
    for (card in cards) {
        if (trump.allowsSuit(card.suit) && (card.rank == Card.Rank.King || card.rank == Card.Rank.Queen)) {
            faceCountsBySuit[card.suit.ordinal]++
        }
    }
    for (suitIndex in 0..3) {
        if (faceCountsBySuit[suitIndex] == 2) score += 20.0
    }
    return score
}

/**
 * Rates playing trick, given lastCards already on the table in play order. Positive values favor
 * the play and negative ones count the points it would lose. canWin holds when no card in
 * seenCards of the same suit is stronger.
 */
fun AiController.trickValue(
    lastCards: ArrayList<ScoredCard>,
    trick: ScoredCard,
    trump: Trump
): Double {
    val deal = Game.current().deal as MultiplayerIxdazaGame
    val announceTeam = deal.announceTeam

    // The player's team is the parity of their index, the same parity that announceTeam is
    // compared with.
    val teamsMatch = announceTeam == player.index % 2
    val seenCardsMinusCurrent = ArrayList<ScoredCard>()
    seenCardsMinusCurrent.addAll(player.hand.playedCards as ArrayList<ScoredCard>)
    seenCardsMinusCurrent.removeAll { trick == it }
    val canWin = seenCards.all {
        !(it.suit == trick.suit && it.strength(trump) > trick.strength(trump))
    }
    var value = 0.0
    // A non-empty table means following: lastCards[0] is the led card and lastCards[size - 2] is
    // the card played just before the latest one.
    if (lastCards.size > 0) {
        val bestOpening = lastCards[0]
        var isAttacking = true
        var controlsTrick = false
        if (lastCards.size >= 2) {
            val lastCard = lastCards[lastCards.size - 2]
            if (lastCard.suit == bestOpening.suit) {
                // isAttacking starts true and changes only when that earlier card follows the led
                // suit and some seen card of that suit is stronger.
                isAttacking = seenCards.all {
                    !(it.suit == lastCard.suit && it.strength(trump) > lastCard.strength(trump))
                }
            }
            // that card holds the trick if it followed suit or trumped and no card on the table beats it
            controlsTrick = (lastCard.suit == bestOpening.suit || trump.matchesSuit(lastCard.suit)) &&
                lastCards.none {
                    (it.suit == lastCard.suit && it.strength(trump) > lastCard.strength(trump)) || (it.suit != lastCard.suit && trump.matchesSuit(
                        it.suit
                    ))
                }
        }
        var canBeat = false
        if (trick.suit == bestOpening.suit || trump.matchesSuit(trick.suit)) canBeat = true
        // winsSoFar requires trick to follow the led suit or be a trump, with no table card of its
        // suit stronger and no trump of another suit already played.
        val winsSoFar = canBeat && lastCards.none {
            (it.suit == trick.suit && it.strength(trump) > trick.strength(trump)) || (it.suit != trick.suit && trump.matchesSuit(
                it.suit
            ))
        }
        // When the earlier card already holds the trick and this card cannot win, the value is
        // just the card's points, which leaves it attractive to add points to a trick that card
        // holds.
        val setsUpPartner =
            controlsTrick && !canWin && isAttacking && !winsSoFar
        if (setsUpPartner) {
            return value + trick.pointValue(trump)
        }
        if (canWin && winsSoFar) {
            value += trick.pointValue(trump) + 50.0
        } else {
            // A card that cannot take the trick is charged the points on the table plus its own.
            value -= (ScoredCard.scoring.totalPoints(lastCards, trump) + trick.pointValue(trump))
        }
    } else {
        // Leading: with a suit trump, the seen cards of the trump suit are counted. When the
        // announcing team matches the player's team and that count is positive, leading a trump
        // earns 100, and with a count of zero it costs 100.
        var partnerHasTrumps = 0
        if (trump.isSuitTrump()) partnerHasTrumps =
            ScoredCard.scoring.countSuit(seenCards, trump.toSuit()!!)
        if (teamsMatch && partnerHasTrumps > 0) {
            if (trump.matchesSuit(trick.suit)) value += 100.0
        } else if (partnerHasTrumps == 0 && trump.matchesSuit(trick.suit)) {
            value -= 100.0
        }
        if (canWin) {
            value += trick.pointValue(trump) + 100.0
        } else {
            // A lead that cannot win adds the point value of every other card in
            // seenCardsMinusCurrent, plus 10 for each trump among them.
            for (other in seenCardsMinusCurrent) {
                value += other.pointValue(trump)
                if (trump.matchesSuit(other.suit)) value += 10.0
            }
        }
    }
    return value
}

/**
 * Every comparison is strict, so a tie goes to the later candidate: if sP and sH are equal and
 * highest, Heart is chosen, and if all six are equal, ToutAtout is. The returned index is a
 * Card.Suit ordinal for the four suits and a Trump ordinal for SansAtout and ToutAtout.
 */
fun AiController.bestSuit(
    sP: Double,
    sH: Double,
    sD: Double,
    sC: Double,
    sSA: Double,
    sTA: Double
): Pair<Double, Int> {
    var bestScore = 0.0
    var bestIndex = -1
    if (sP > sH && sP > sD && sP > sC && sP > sSA && sP > sTA) {
        bestScore = sP
        bestIndex = Card.Suit.Spade.ordinal
    } else if (sH > sD && sH > sC && sH > sSA && sH > sTA) {
        bestScore = sH
        bestIndex = Card.Suit.Heart.ordinal
    } else if (sD > sC && sD > sSA && sD > sTA) {
        bestScore = sD
        bestIndex = Card.Suit.Diamond.ordinal
    } else if (sC > sSA && sC > sTA) {
        bestScore = sC
        bestIndex = Card.Suit.Club.ordinal
    } else if (sSA > sTA) {
        bestScore = sSA
        bestIndex = Trump.SansAtout.ordinal
    } else {
        bestScore = sTA
        bestIndex = Trump.ToutAtout.ordinal
    }
    return Pair(bestScore, bestIndex)
}

/**
 * Returns [trump index, bid], or [-1, 0] for a pass. It passes when the current bidder is on the
 * player's team, when the multiplier is above 0 or when the bonus is over 150.
 */
fun AiController.chooseAnnounce(): IntArray {
    val deal = Game.current().deal as MultiplayerIxdazaGame
    val bidderIndex = deal.bidderIndex
    val bonus = deal.roundBonus
    val multiplier = deal.multiplier
    val teammateBid = bidderIndex % 2 == player.index % 2
    val hasCoinched = multiplier > 0
    if (teammateBid || hasCoinched || bonus > 150) return intArrayOf(-1, 0)
    var target = 80
    // With no bid yet the target is 80, otherwise 10 over the current bonus. The hand must beat
    // the target plus 40, so a bonus of 100 needs a hand value above 150.
    if (bonus != 0) target = bonus + 10

    val cards = ArrayList<ScoredCard>()
    cards.addAll(player.hand.playedCards as ArrayList<ScoredCard>)

    val scoreToBeat = target.toDouble() + 40.0

    val scoreSpade = handValue(cards, Trump.Spade)
    val scoreHeart = handValue(cards, Trump.Heart)
    val scoreDiamond = handValue(cards, Trump.Diamond)
    val scoreClub = handValue(cards, Trump.Club)

    // When the rules disallow SansAtout, both no-suit options score 0.0 and can win bestSuit only
    // when every suit score is 0.0 or lower.
    val scoreSA = (Game.current().rules as IxdazaRules).let { r ->
        if (r.isSansAtoutAllowed) scoreHand(cards, Trump.SansAtout)
        else 0.0
    }
    val scoreTA = (Game.current().rules as IxdazaRules).let { r ->
        if (r.isSansAtoutAllowed) scoreHand(cards, Trump.ToutAtout)
        else 0.0
    }

    val result = bestSuit(scoreSpade, scoreHeart, scoreDiamond, scoreClub, scoreSA, scoreTA)

    return if (result.first > scoreToBeat) intArrayOf(
        result.second,
        target
    ) else intArrayOf(-1, 0)
}


/**
 * The score parameter is not read. The deal's trumpSuit must already be set, and deal.playedCards
 * serves as the table that trickValue rates each option against.
 */
fun AiController.playTurn(score: Double) {
    val deal = Game.current().deal as MultiplayerIxdazaGame
    val trump = deal.trumpSuit
    val handCards = ArrayList<ScoredCard>()
    handCards.addAll(deal.playedCards)
    val playable = getPlayableCards(handCards, trump!!)
    if (playable.size == 0) return

    var bestIndex = 0
    var bestValue = -100000.0
    for (i in 0 until playable.size) {
        val playValue = 0.0 + 1.0 * trickValue(handCards, playable[i], trump)
        // equal values are decided at random
        if (playValue > bestValue || playValue == bestValue && Random.nextBoolean()) {
            bestValue = playValue
            bestIndex = i
        }
    }
    // Plays exactly one card through the deal as this player's Play action.
    deal.applyAction(GameAction(ActionType.Play, player.index, cards = arrayListOf(playable[bestIndex])))
}
