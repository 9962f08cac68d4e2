package sb

import app.core.RulesHolder
import game.Game

/**
 * The match the player is in, friendly (private) or online, kept so it can be found again; quitting
 * a game clears it. The ids are RulesHolder's last hosts, which the resume reads.
 */
class SessionStore {
    /**
     * Delegated to RulesHolder's property, so every read and write goes straight to
     * lastHostPrivate and this store keeps no copy.
     */
    var friendlyMatchId: String? by RulesHolder.instance::lastHostPrivate
    var friendlyMatchState: String? = null
    /** The host of the online game being played: its private room's or the public one's. */
    var onlineMatchId: String?
        get() = if (Game.instance.isPrivate) RulesHolder.instance.lastHostPrivate else RulesHolder.instance.lastHost
        set(value) {
            // This makes the same isPrivate check as the getter. A value written here reads back
            // only while isPrivate stays unchanged.
            if (Game.instance.isPrivate) RulesHolder.instance.lastHostPrivate = value else RulesHolder.instance.lastHost = value
        }
    var onlineMatchState: String? = null

    companion object {
        val shared = SessionStore()
    }
}
