/*
 * Declares one top-level debug switch, fixed to false.
 */
package app.ixdaza.multiplayer

val debugMode: Boolean = false
