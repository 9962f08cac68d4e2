/*
 * Checks that NetworkTokenStore keeps tokens across instances built on the same application. It
 * also checks that hasTokens stays false while only the refresh token is set, and that clearing
 * through one instance is seen by another.
 */
package app.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTokenStoreTest {
    @Test
    fun tokensPersistAndOneAloneCountsAsNone() {
        val store = NetworkTokenStore(RuntimeEnvironment.getApplication())
        store.setRefreshToken("refresh")
        assertFalse(store.hasTokens())
        store.setAccessToken("access")
        val again = NetworkTokenStore(RuntimeEnvironment.getApplication())
        assertTrue(again.hasTokens())
        assertEquals("access", again.getAccessToken())
        again.clearTokens()
        assertFalse(store.hasTokens())
    }
}
