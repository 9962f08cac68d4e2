/*
 * Plays the app's sound effects and a rotating background playlist through Android MediaPlayer,
 * from one shared instance. A Context must be passed to initialize before the play methods run,
 * since each player is built from it on first use. Effect methods check mute flags, lazily create
 * their player and start it again on later calls. Ambient music cycles through three tracks in
 * shuffled order, each finished track starting the next through a completion listener.
 */
package app.core

import android.content.Context
import android.media.MediaPlayer
import game.Game
import app.prefs.GameSettings
import com.velteno.ixdaza.R

class SoundPlayer {
    companion object {
        /**
         * The getter is renamed because a property named instance would otherwise compile to a JVM
         * getInstance() method that clashes with the function below.
         */
        @get:JvmName("instanceValue")
        val instance: SoundPlayer by lazy { Holder.get() }

        fun getInstance(): SoundPlayer = instance
    }

    private object Holder {
        private val instance = SoundPlayer()

        fun get(): SoundPlayer {
            return this.instance
        }
    }

    /**
     * Game-state mute, checked by the clear-table, end-timer, failure and success sounds on top of
     * the user sound setting.
     */
    private fun isSfxMuted(): Boolean {
        return Game.instance.state.isSfxMuted
    }

    private fun isAmbientMuted(important: Boolean = false): Boolean {
        return !GameSettings.instance.isMusicEnabled()
    }

    private fun isSoundMuted(important: Boolean = false): Boolean {
        return !GameSettings.instance.isSoundsEnabled()
    }

    /**
     * Set by initialize; play methods that create a player throw
     * UninitializedPropertyAccessException if called before then.
     */
    lateinit var context: Context

    /**
     * One lazily created player per effect, reused on later calls; it stays null if
     * MediaPlayer.create fails, and the ?. calls then do nothing.
     */
    private var clearTablePlayer: MediaPlayer? = null
    private var beginPlayer: MediaPlayer? = null
    private var buttonPlayer: MediaPlayer? = null
    private var startPlayer: MediaPlayer? = null
    private var endTimerPlayer: MediaPlayer? = null
    private var failurePlayer: MediaPlayer? = null
    private var successPlayer: MediaPlayer? = null

    private var ambientPlayer: MediaPlayer? = null
    /**
     * Track ids left in this round, front first; nextAmbient removes from the front and refills
     * the list when it empties.
     */
    private var ambientOrder: ArrayList<Int> = arrayListOf(1, 2, 3)

    fun initialize(context: Context) {
        this.context = context
    }

    fun pauseAmbient() {
        ambientPlayer?.pause()
    }

    /**
     * A track that is already playing is left running; with no player yet, the order is shuffled
     * and its first track starts, otherwise the player resumes where pauseAmbient left it.
     */
    fun resumeAmbient() {
        if (ambientPlayer?.isPlaying == true) {
            return
        }
        if (isAmbientMuted()) {
            return
        }
        if (ambientPlayer == null) {
            ambientOrder.shuffle()
            playAmbient()
        } else {
            ambientPlayer?.start()
        }
    }

    fun playBegin() {
        if (isSoundMuted(important = true)) {
            return
        }
        if (beginPlayer == null) {
            beginPlayer = MediaPlayer.create(context, R.raw.begin)
            beginPlayer?.setVolume(1.0f, 1.0f)
        }
        beginPlayer?.start()
    }

    fun playButton() {
        if (isSoundMuted()) {
            return
        }
        if (buttonPlayer == null) {
            buttonPlayer = MediaPlayer.create(context, R.raw.button)
            buttonPlayer?.setVolume(1.0f, 1.0f)
        }
        buttonPlayer?.start()
    }

    fun playClearTable() {
        if (isSoundMuted() || isSfxMuted()) {
            return
        }
        if (clearTablePlayer == null) {
            clearTablePlayer = MediaPlayer.create(context, R.raw.clear_table)
            clearTablePlayer?.setVolume(0.5f, 0.5f)
        }
        clearTablePlayer?.start()
    }

    fun playEndTimer() {
        if (isSoundMuted(important = true) || isSfxMuted()) {
            return
        }
        if (endTimerPlayer == null) {
            endTimerPlayer = MediaPlayer.create(context, R.raw.end_timer)
        }
        // Unlike the other effects, volume is set on every call, not only when the player is
        // created.
        endTimerPlayer?.setVolume(1.0f, 1.0f)
        endTimerPlayer?.start()
    }

    fun playFailure() {
        if (isSoundMuted(important = true) || isSfxMuted()) {
            return
        }
        if (failurePlayer == null) {
            failurePlayer = MediaPlayer.create(context, R.raw.failure)
            failurePlayer?.setVolume(0.5f, 0.5f)
        }
        failurePlayer?.start()
    }

    fun playStart() {
        if (isSoundMuted()) {
            return
        }
        if (startPlayer == null) {
            startPlayer = MediaPlayer.create(context, R.raw.start)
            startPlayer?.setVolume(0.3f, 0.3f)
        }
        startPlayer?.start()
    }

    fun playAmbient() {
        val id = ambientOrder.firstOrNull()
        if (id == null) {
            return
        }
        // The previous track's player is released before a new one replaces it, so only one
        // ambient player is held.
        ambientPlayer?.release()
        if (id == 1) {
            ambientPlayer = MediaPlayer.create(context, R.raw.ambiant_1)
        } else if (id == 2) {
            ambientPlayer = MediaPlayer.create(context, R.raw.ambiant_2)
        } else if (id == 3) {
            ambientPlayer = MediaPlayer.create(context, R.raw.ambiant_3)
        }
        ambientPlayer?.setVolume(1.0f, 1.0f)

        ambientPlayer?.setOnCompletionListener {
            nextAmbient()
        }
        ambientPlayer?.start()
    }

    /**
     * Example: with order [2, 3, 1], the list becomes [3, 1] when track 2 ends and track 3 plays;
     * once track 1 ends the list is empty, so a new shuffled round of 1, 2 and 3 begins.
     */
    fun nextAmbient() {
        // Drop the finished track; refill and reshuffle once all tracks have played
        ambientOrder.removeAt(0)
        if (ambientOrder.isEmpty()) {
            ambientOrder = arrayListOf(1, 2, 3)
            ambientOrder.shuffle()
        }
        playAmbient()
    }

    fun playSuccess() {
        if (isSoundMuted(important = true) || isSfxMuted()) {
            return
        }
        if (successPlayer == null) {
            successPlayer = MediaPlayer.create(context, R.raw.success)
            successPlayer?.setVolume(0.5f, 0.5f)
        }
        successPlayer?.start()
    }

    fun stopEndTimer() {
        // Paused and rewound rather than stopped: a stopped MediaPlayer cannot start again.
        endTimerPlayer?.pause()
        endTimerPlayer?.seekTo(0)
    }
}
