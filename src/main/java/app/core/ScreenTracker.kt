/*
 * Logs a Firebase Analytics screen-view event carrying the given screen name and class, called
 * through the companion without creating an instance.
 */
package app.core

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import analytics.analytics
import com.google.firebase.ktx.Firebase

class ScreenTracker {
    companion object {
        fun trackScreen(name: String, className: String) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, className)
            Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        }
    }
}
