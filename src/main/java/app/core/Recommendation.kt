package app.core

import android.content.Context
import android.content.pm.PackageManager

class Recommendation(
    _image: String,
    _name: String,
    _desc: String,
    _packageName: String
) {
    val image = _image
    val name = _name
    private val description = _desc
    val packageName = _packageName
    var lastShownTime: Long = 0L
    
    /**
     * Also returns false during the cooldown after showReco stamps lastShownTime, so showNextReco
     * skips it. A value of 0 means never shown.
     */
    fun canShow(context: Context): Boolean {
        val currentTime = System.currentTimeMillis()
        // This is 60 times RECO_INTERVAL_MS; an interval of 60,000 ms would give a one-hour
        // cooldown.
        val cooldown = 60 * TimeConstants.RECO_INTERVAL_MS
        
        if (lastShownTime != 0L && (currentTime - lastShownTime) < cooldown) {
            return false
        }
        
        val packages = context.packageManager.getInstalledApplications(
            PackageManager.GET_META_DATA
        )
        val filtered = packages.filter { it.packageName == packageName }
        return filtered.isEmpty()
    }
}
