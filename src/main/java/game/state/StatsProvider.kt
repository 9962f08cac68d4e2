package game.state

/** What the bottom of the game screen is drawn from; the board view model holds the cards. */
class StatsProvider
