package tb

/**
 * Time in milliseconds, for deadlines.
 */
object Clock {
    /**
     * These are wall-clock epoch milliseconds, so the value moves if the device time is changed.
     */
    fun now(): Double = System.currentTimeMillis().toDouble()
}
