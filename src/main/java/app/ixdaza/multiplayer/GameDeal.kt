package app.ixdaza.multiplayer

/** The deal of an Ixdaza game, local or online. */
typealias GameDeal = MultiplayerIxdazaGame
