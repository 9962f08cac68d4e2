/*
 * Lazily creates one FirebaseAnalytics instance from the default Firebase app's context and shares
 * it through double-checked locking.
 */
package analytics

import com.google.firebase.analytics.FirebaseAnalytics

import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app

private val lock = Any()

@Volatile
private var instance: FirebaseAnalytics? = null

val Firebase.analytics: FirebaseAnalytics
    get() =
        instance ?: synchronized(lock) {
            instance ?: FirebaseAnalytics.getInstance(Firebase.app.applicationContext).also { instance = it }
        }
