/*
 * Checks that the players of SoundPlayer follow the sound and music switches of GameSettings and
 * the activity's pause and resume. Each player's state is read through Robolectric's
 * ShadowMediaPlayer. The private players are reached by reflection on their field names, so
 * renaming buttonPlayer or ambientPlayer breaks these tests. setUp loads GameSettings before
 * initialising the shared SoundPlayer.
 */
package app.core

import android.media.MediaPlayer
import app.prefs.GameSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.velteno.ixdaza.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SoundPlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Registers an empty MediaInfo for every data source, so the shadow players accept any
        // sound the app sets.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        GameSettings.getInstance().initPreferences(app)
        SoundPlayer.instance.initialize(app)
    }

    /**
     * Reads a private MediaPlayer field by name through reflection; null means the player has not
     * been created.
     */
    private fun SoundPlayer.player(name: String): MediaPlayer? =
        SoundPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as MediaPlayer?

    @Test
    fun clickSoundFollowsTheSoundsSwitch() {
        // A separate instance, so the button player starts out unset.
        val sound = SoundPlayer().apply { initialize(app) }
        GameSettings.getInstance().setSoundsEnabled(false)
        sound.playButton()
        // With sounds off, playButton does not even create the player.
        assertNull(sound.player("buttonPlayer"))

        GameSettings.getInstance().setSoundsEnabled(true)
        sound.playButton()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound.player("buttonPlayer")).state)
    }

    @Test
    fun ambientLoopFollowsTheMusicSwitch() {
        val settings = GameSettings.getInstance()
        settings.setMusicEnabled(false)
        val before = SoundPlayer.instance.player("ambientPlayer")
        // While music is off, the ambient player may be missing or merely not started.
        assertTrue(before == null || shadowOf(before).state != ShadowMediaPlayer.State.STARTED)

        settings.setMusicEnabled(true)
        val ambient = SoundPlayer.instance.player("ambientPlayer")
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ambient).state)

        settings.setMusicEnabled(false)
        // Turning music off pauses the same player object rather than replacing it.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(ambient).state)
    }

    @Test
    fun theMusicPausesWhileTheAppIsLeftAndComesBackWithIt() {
        // Starting MainActivity is expected to start the ambient loop, and the activity's pause
        // and resume pause and restart it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ambient = SoundPlayer.instance.player("ambientPlayer")
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ambient).state)
        activity.pause()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(ambient).state)
        activity.resume()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ambient).state)
    }
}
