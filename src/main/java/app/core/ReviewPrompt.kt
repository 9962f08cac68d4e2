package app.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Shared through instance. attach must run before any other method, or the lateinit fields throw.
 */
class ReviewPrompt {
    lateinit var manager: ReviewManager
    lateinit var preferences: SharedPreferences
    lateinit var activity: Activity

    fun requestReview() {
        // The counter resets before the request, so shouldPromptRating stays false for ten more
        // taps, even if the flow fails.
        preferences.edit().putInt(TAP_COUNTER, 0).apply()
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                val flow = manager.launchReviewFlow(activity, request.result)
                // This listener runs on success or failure, so DID_RATE is set after any finished
                // launch.
                flow.addOnCompleteListener {
                    preferences.edit().putBoolean(DID_RATE, true).apply()
                }
            }
        }
    }

    fun incrementTapCounter() {
        val value = preferences.getInt(TAP_COUNTER, 0) + 1
        preferences.edit().putInt(TAP_COUNTER, value).apply()
    }

    fun attach(context: Context, activity: Activity) {
        this.activity = activity
        preferences = context.getSharedPreferences(
            "RATING", Context.MODE_PRIVATE
        )
        manager = ReviewManagerFactory.create(context)
    }

    /**
     * The check is equality, so once the counter passes 10 without a prompt this stays false until
     * the next reset.
     */
    fun shouldPromptRating() = preferences.getInt(TAP_COUNTER, 0) == 10 &&
            !preferences.getBoolean(DID_RATE, false)

    companion object {
        private const val TAP_COUNTER = "TAP_COUNTER"
        private const val DID_RATE = "DID_RATE"

        @get:JvmName("instanceValue")
        val instance: ReviewPrompt by lazy { Holder.prompt }

        fun getInstance(): ReviewPrompt = instance
    }

    private object Holder {
        val prompt = ReviewPrompt()
    }
}
