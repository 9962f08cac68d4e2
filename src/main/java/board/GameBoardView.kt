/*
 * Draws one board card as a white rounded box holding the rank label and the suit icon. The card's
 * Animatables for offset, rotation and scale feed a graphicsLayer, and the ink colour and letters
 * come from the deck style stored in GameSettings.
 */
package board

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import app.prefs.GameSettings
import app.prefs.GameSettings.DeckStyle
import app.ui.AppViewModel
import card.BoardState
import com.velteno.ixdaza.R
import ixdaza.game.Card

/**
 * One card of the board, drawn face up at the size of BoardViewModel.cardSize and placed by the state's
 * animations (offset, rotation, scale).
 */
@Composable
fun GameBoardView(appViewModel: AppViewModel, state: BoardState, modifier: Modifier = Modifier) {
    val card = state.card()
    // cardSize is in pixels and is turned into dp here. This gives 64 by 96 dp when the
    // composition density equals the system display density.
    val size = with(LocalDensity.current) { BoardViewModel.cardSize.let { androidx.compose.ui.unit.DpSize(it.width.toDp(), it.height.toDp()) } }
    val animations = state.animations
    Box(
        modifier = Modifier
            .graphicsLayer {
                // The animation values are read inside the layer block, so a running animation
                // only updates the layer and does not recompose the card.
                translationX = animations.offset.value.x
                translationY = animations.offset.value.y
                rotationZ = animations.rotation.value
                scaleX = animations.scale.value
                scaleY = animations.scale.value
            }
            // After the layer, so a tap lands where the card is drawn.
            .then(modifier)
            .size(size)
            .background(Color.White, RoundedCornerShape(6))
    ) {
        Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            // The deck chosen in the options draws the faces: its own ink, and French letters for the French deck.
            val deck = GameSettings.getInstance().getDeckType()
            // getValue throws for a deck style that has no entry in deckInk, so every style read
            // from the settings needs one.
            Text(rankLabel(card.rank, deck), fontSize = 20.sp, color = deckInk.getValue(deck))
            Image(painter = painterResource(id = suitIcon(card.suit)), contentDescription = null)
        }
    }
}

private val deckInk = mapOf(
    DeckStyle.French to Color.Black,
    DeckStyle.English to Color(0xFF1A3A8A),
    DeckStyle.English2 to Color(0xFFB0102A),
    DeckStyle.Simple to Color(0xFF2E7D32),
)

private fun rankLabel(rank: Card.Rank, deck: DeckStyle): String = when (rank) {
    // Only the French deck uses V, D and R; every other deck uses J, Q and K.
    Card.Rank.Jack -> if (deck == DeckStyle.French) "V" else "J"
    Card.Rank.Queen -> if (deck == DeckStyle.French) "D" else "Q"
    Card.Rank.King -> if (deck == DeckStyle.French) "R" else "K"
    // Any other rank prints its position in Card.Rank, so reordering that enum changes the numbers
    // shown.
    Card.Rank.One -> "A"
    else -> rank.ordinal.toString()
}

/**
 * The when has no else branch, so a new suit fails to compile until it gets an icon.
 */
private fun suitIcon(suit: Card.Suit): Int = when (suit) {
    Card.Suit.Club -> R.drawable.ic_club
    Card.Suit.Diamond -> R.drawable.ic_diamond
    Card.Suit.Spade -> R.drawable.ic_spade
    Card.Suit.Heart -> R.drawable.ic_heart
}
