/*
 * Tells whether a player is controlled by a person or by the computer.
 */
package ixdaza.game

enum class PlayerType {
    Human, AI,
}
