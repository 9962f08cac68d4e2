package app.core

import android.content.Context
import android.content.SharedPreferences
import app.ui.AppViewModel

/**
 * Choices and session data kept across launches, in SharedPreferences "RULES": the rules mode
 * chosen on Home, which release notes were shown, and the last public and private game hosts with
 * their start times (seconds since the epoch) so a game can be resumed.
 */
class RulesHolder {
    /**
     * Looked up on each access, so nothing is read before AppViewModel has its app.
     */
    private val preferences: SharedPreferences
        get() = AppViewModel.instance.app.getSharedPreferences("RULES", Context.MODE_PRIVATE)

    /** Coins a game costs when ads are disabled (the paywall). */
    val price: Int = 50

    /**
     * Returns 0 until a mode has been chosen.
     */
    fun getGameMode(): Int = preferences.getInt(GAME_MODE, 0)

    fun setGameMode(mode: Int) {
        preferences.edit().putInt(GAME_MODE, mode).apply()
    }

    // The engine reads the Home rules mode under these names.
    val ruleset: Int get() = getGameMode()
    val rulesMode: Int get() = getGameMode()

    var v2MessageShown: Boolean
        /**
         * The setter's default JVM name would clash with setV2MessageShown below, so both
         * accessors are renamed.
         */
        @JvmName("v2MessageShownValue") get() = preferences.getBoolean(V2_MESSAGE, false)
        @JvmName("v2MessageShownValue") set(value) = preferences.edit().putBoolean(V2_MESSAGE, value).apply()

    fun hasShownV2Message(): Boolean = v2MessageShown

    fun setV2MessageShown(value: Boolean) {
        v2MessageShown = value
    }

    var presidentMessageShown: Boolean
        @JvmName("presidentMessageShownValue") get() = preferences.getBoolean(PRESIDENT_MESSAGE, false)
        /**
         * Renamed for the same reason: setPresidentMessageShown below takes the default setter
         * name.
         */
        @JvmName("presidentMessageShownValue") set(value) = preferences.edit().putBoolean(PRESIDENT_MESSAGE, value).apply()

    fun hasShownPresidentMessage(): Boolean = presidentMessageShown

    fun setPresidentMessageShown(value: Boolean) {
        presidentMessageShown = value
    }

    fun hasShownIxdazaMessage(): Boolean = preferences.getBoolean(IXDAZA_MESSAGE, false)

    fun setIxdazaMessageShown(value: Boolean) {
        preferences.edit().putBoolean(IXDAZA_MESSAGE, value).apply()
    }

    /** Socket host of the current public game, used to resume it. */
    var lastHost: String?
        @JvmName("lastHostValue") get() = preferences.getString(LAST_HOST, null)
        /**
         * Renamed because the default JVM setter name is taken by setLastHost.
         */
        @JvmName("lastHostValue") set(value) = preferences.edit().putString(LAST_HOST, value).apply()

    /**
     * Defaults to 0 when never set. now - 0 is far past RECENT_SECONDS, so isHostRecent is false.
     */
    var lastHostStartTime: Long
        get() = preferences.getLong(LAST_HOST_START_TIME, 0)
        set(value) = preferences.edit().putLong(LAST_HOST_START_TIME, value).apply()

    /**
     * Leaves lastHostStartTime unchanged, because the start time is set on its own.
     */
    fun setLastHost(host: String?) {
        lastHost = host
    }

    var lastHostPrivate: String?
        @JvmName("lastHostPrivateValue") get() = preferences.getString(LAST_HOST_PRIVATE, null)
        @JvmName("lastHostPrivateValue") set(value) = preferences.edit().putString(LAST_HOST_PRIVATE, value).apply()

    var lastHostStartTimePrivate: Long
        get() = preferences.getLong(LAST_HOST_START_TIME_PRIVATE, 0)
        set(value) = preferences.edit().putLong(LAST_HOST_START_TIME_PRIVATE, value).apply()

    fun setLastHostPrivate(host: String?) {
        lastHostPrivate = host
    }

    /** A public game started less than RECENT_SECONDS ago may still be running. */
    fun isHostRecent(): Boolean =
        lastHost != null && System.currentTimeMillis() / 1000 - lastHostStartTime < RECENT_SECONDS

    /**
     * Same window for the private game. Example: a start at 1000 s stays recent until 2800 s.
     */
    fun isPrivateHostRecent(): Boolean =
        lastHostPrivate != null && System.currentTimeMillis() / 1000 - lastHostStartTimePrivate < RECENT_SECONDS

    /** Online rules apply once the player is signed in to the server. */
    fun isEnabled(): Boolean = AppViewModel.instance.player.value != null

    companion object {
        private const val GAME_MODE = "GAME_MODE"
        private const val V2_MESSAGE = "V2_MESSAGE_SHOWN"
        private const val PRESIDENT_MESSAGE = "PRESIDENT_MESSAGE_SHOWN"
        private const val IXDAZA_MESSAGE = "IXDAZA_MESSAGE_SHOWN"
        private const val LAST_HOST = "LAST_HOST"
        private const val LAST_HOST_START_TIME = "LAST_HOST_START_TIME"
        private const val LAST_HOST_PRIVATE = "LAST_HOST_PRIVATE"
        private const val LAST_HOST_START_TIME_PRIVATE = "LAST_HOST_START_TIME_PRIVATE"
        /**
         * 30 minutes, in seconds.
         */
        private const val RECENT_SECONDS = 30 * 60L

        /**
         * Created once. instance, getInstance() and get() all return this object.
         */
        private val holder: RulesHolder by lazy { RulesHolder() }

        @get:JvmName("instanceValue")
        val instance: RulesHolder get() = holder

        fun getInstance(): RulesHolder = holder

        fun get(): RulesHolder = holder
    }
}
