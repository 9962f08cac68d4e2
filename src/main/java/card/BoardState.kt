package card

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import ixdaza.game.Card

/**
 * One card on the board: where it is (phase, seat), how it is drawn (face, depth, index) and the
 * three animations that place it (offset, rotation, scale).
 */
class BoardState(
    private val originalIndex: Int,
    val player: Player,
    var turnPhase: TurnPhase,
    private val pickedCard: Card
) {
    class Player

    /** Hand is seat 0's laid-out hand; CurrentPlayer is seat 0's side while dealing. */
    enum class TurnPhase { Waiting, Hand, CurrentPlayer, Player1, Player2, Player3, Center }

    /**
     * Each card owns its three Animatables. They start at the board centre, unrotated, at full
     * scale.
     */
    class Animations {
        val offset = Animatable(Offset.Zero, Offset.VectorConverter)
        val rotation = Animatable(0f)
        val scale = Animatable(1f)

        /**
         * These are aliases that return the same Animatable objects, not copies.
         */
        val offsetAnimation get() = offset
        val rotationAnimation get() = rotation
        val scaleAnimation get() = scale

        fun offset() = offset
    }

    val animations = Animations()
    val cardAnimations get() = animations
    val cardAnimationState get() = animations
    fun animations() = animations

    /**
     * phase and turnPhase are one value under two names.
     */
    var phase: TurnPhase
        get() = turnPhase
        set(value) {
            turnPhase = value
        }
    /** Stacking order on the board; snapshot state, so the board redraws in the new order. */
    var index by mutableStateOf(originalIndex)
    /**
     * These are plain vars, not snapshot state. Changing them does not redraw a card by itself.
     */
    var revealed = false
    var faceUp = false
    var depth = 0
    var isRaised = false

    fun isLifted() = isRaised
    fun card() = pickedCard
    fun originalIndex() = originalIndex
}
