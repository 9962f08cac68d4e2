package app.core

import analytics.analytics
import android.util.Log
import com.google.firebase.ktx.Firebase

enum class LogLevel {
    Normal
}

/**
 * The app's one logger. log and error write to Logcat; logEvent and logInfo send a Firebase
 * Analytics event.
 */
class AnalyticsLogger {
    /**
     * level is accepted, but every message goes to Logcat at info level.
     */
    fun log(message: String, level: LogLevel) {
        Log.i(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    // Logcat writes each line at once, so nothing is held back.
    fun flush() {
    }

    fun logEvent(name: String) {
        Firebase.analytics.logEvent(name, null)
    }

    /**
     * This sends the same Analytics event as logEvent and writes nothing to Logcat.
     */
    fun logInfo(name: String) {
        logEvent(name)
    }

    companion object {
        private const val TAG = "ixdaza"

        val instanceLazy: AnalyticsLogger by lazy { AnalyticsLogger() }

        /**
         * The getter is renamed because its default JVM name would clash with getInstance() below.
         */
        @get:JvmName("instanceValue")
        val instance: AnalyticsLogger get() = instanceLazy

        fun getInstance(): AnalyticsLogger = instanceLazy
    }
}
