/*
 * Checks that RulesHolder stores its choices where a new instance reads them back. These are the
 * game mode, the message flags, and the last public and private hosts with their start times. It
 * also checks that setting the host to null through one instance clears it for the shared instance
 * too.
 */
package app.core

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesHolderTest {
    @Test
    fun choicesAndHostsSurviveANewInstance() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The factory of this test's application: the default one (AndroidViewModelFactory.getInstance)
        // keeps the first Application the JVM saw, and each Robolectric test has a new one.
        AppViewModel.instance = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[AppViewModel::class.java]
        val holder = RulesHolder.getInstance()
        holder.setGameMode(2)
        holder.setV2MessageShown(true)
        holder.lastHost = "ws://host/room/1"
        holder.lastHostStartTime = System.currentTimeMillis() / 1000
        holder.lastHostPrivate = "room2"
        // Three hours old: the private host is expected to no longer count as recent, while the
        // public host started now still does.
        holder.lastHostStartTimePrivate = System.currentTimeMillis() / 1000 - 3 * 3600

        // Built directly, so every value below has to come from storage, not from the instance
        // that set it.
        val again = RulesHolder()
        // The single setGameMode(2) is read back both as ruleset and as rulesMode.
        assertEquals(2, again.ruleset)
        assertEquals(2, again.rulesMode)
        assertTrue(again.hasShownV2Message())
        assertFalse(again.hasShownIxdazaMessage())
        assertTrue(again.isHostRecent())
        assertFalse(again.isPrivateHostRecent())

        // Cleared through the new instance; the change is expected to show through
        // RulesHolder.instance as well.
        again.setLastHost(null)
        assertNull(RulesHolder.instance.lastHost)
        assertFalse(RulesHolder.instance.isHostRecent())
    }
}
