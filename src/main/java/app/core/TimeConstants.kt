package app.core

object TimeConstants {
    /**
     * All values are milliseconds: 6 s, 60 s and 30 s.
     */
    val SHORT_DELAY_MS: Long = 6000L
    val LONG_TIMEOUT_MS: Long = 60000L
    val MEDIUM_TIMEOUT_MS: Long = 30000L
    val fallbackId: Long = -1414967296L
    // Recommendation's cool-down is 60 times this: one hour.
    val RECO_INTERVAL_MS: Long = 60000L
}
