/*
 * Announce types, listed in an order that differs from Announce.priority.
 */
package app.ixdaza.multiplayer

enum class AnnounceLevel {
    Tierce,
    Cinquante,
    Cent,
    Carre
}
