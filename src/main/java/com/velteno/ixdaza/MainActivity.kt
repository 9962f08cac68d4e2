package com.velteno.ixdaza

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import app.core.SoundPlayer
import app.core.InterstitialAdManager
import app.core.ReviewPrompt
import app.network.GameSocket
import app.prefs.GameSettings
import app.ui.AppViewModel
import com.google.firebase.FirebaseApp
import gameboard.AppView

/**
 * The app's start: creates the shared app view model and the services the screens read while
 * composing, then shows the root view.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        // The shared instance is set before setContent, because the screens read it while
        // composing. ViewModelProvider keeps the same view model across configuration changes.
        AppViewModel.instance = ViewModelProvider(this)[AppViewModel::class.java]
        GameSettings.getInstance().initPreferences(applicationContext)
        ReviewPrompt.instance.attach(applicationContext, this)
        InterstitialAdManager.getInstance().start(this)
        SoundPlayer.instance.initialize(applicationContext)
        // This comes last, so every service set up above is ready when the root view first
        // composes.
        setContent { AppView(false) }
    }

    /** The music stops while the app is left and comes back with it (the Music option still decides). */
    override fun onPause() {
        super.onPause()
        SoundPlayer.instance.pauseAmbient()
    }

    override fun onResume() {
        super.onResume()
        SoundPlayer.instance.resumeAmbient()
        // Back in the foreground: the game socket's listener may take its game up again.
        GameSocket.instance.listener?.onForeground()
    }
}
