package services

import app.core.SoundPlayer
import app.core.RecommendationService
import app.ixdaza.multiplayer.AppSettings
import app.prefs.GameSettings
import app.ui.AppViewModel

/**
 * Starts the app's services with the application context, once AppViewModel.instance is set:
 * settings and statistics, the sound player and the recommendations.
 */
class AppServices {
    fun start() {
        // This reads AppViewModel.instance, so start must run after that instance is assigned.
        val context = AppViewModel.instance.app
        GameSettings.getInstance().initPreferences(context)
        AppSettings.current().load(context)
        SoundPlayer.instance.initialize(context)
        RecommendationService.instance.loadRecos(context)
    }

    companion object {
        /**
         * Created on first access. The default lazy mode is synchronized, so only one instance is
         * ever built.
         */
        val instance: AppServices by lazy { AppServices() }
    }
}
