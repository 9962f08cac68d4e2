package sb

/**
 * The match the player is in, friendly (private) or online, kept so it can be found again; quitting
 * a game clears it.
 */
class SessionStore {
    var friendlyMatchId: String? = null
    var friendlyMatchState: String? = null
    var onlineMatchId: String? = null
    var onlineMatchState: String? = null

    companion object {
        val shared = SessionStore()
    }
}
