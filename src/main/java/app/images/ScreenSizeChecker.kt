package app.images

import android.content.res.Configuration

/**
 * 600 dp is the smallest-width threshold that Android's sw600dp layouts use for tablets.
 */
object ScreenSizeChecker {
    /**
     * True on a tablet-sized screen (smallest side at least 600 dp); every caller picks its larger
     * paddings and offsets when this is true.
     */
    fun isTablet(configuration: Configuration): Boolean = configuration.smallestScreenWidthDp >= 600
}
