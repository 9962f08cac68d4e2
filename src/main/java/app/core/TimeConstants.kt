package app.core

object TimeConstants {
    val shortDelayMs: Long = 6000L
    val longTimeoutMs: Long = 60000L
    val mediumTimeoutMs: Long = 30000L
    val fallbackId: Long = -1414967296L
}
