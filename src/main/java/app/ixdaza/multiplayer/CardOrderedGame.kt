package app.ixdaza.multiplayer

/** A card with its points and strengths, as the AI and the board name it. */
typealias CardOrderedGame = ScoredCard
