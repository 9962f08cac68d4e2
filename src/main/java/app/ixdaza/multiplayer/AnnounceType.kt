package app.ixdaza.multiplayer

/** The kind of an announce, as Hand names it. */
typealias AnnounceType = AnnounceLevel
