/*
 * Checks GameSocket against a MockWebServer that upgrades to a WebSocket, sends one start event on
 * open, and answers a close with the same code. The test idles the main looper until the listener
 * gets the decoded message. It then checks that the Authorization header carried the stored access
 * token and how JSON numbers and nested objects are decoded. Finally it checks that the app's own
 * disconnect is reported as normal, on the main thread.
 */
package app.network

import android.os.Looper
import app.prefs.NetworkTokenStore
import app.ui.AppViewModel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocketServiceTest {
    /**
     * One server per test object, shut down after each test.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Returns after five seconds even if done() is still false; the asserts that follow catch that
     * case.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun roomMessagesArriveDecodedAndTheAppsOwnCloseIsNormal() {
        AppViewModel.instance = AppViewModel(RuntimeEnvironment.getApplication())
        // Stored before connecting, since the test expects the socket to send it as the
        // Authorization header.
        NetworkTokenStore(RuntimeEnvironment.getApplication()).setAccessToken("a1")
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The seed exceeds the Int range, so it must arrive as a Long, while the timer
                // fits and arrives as an Int.
                webSocket.send("""{"event":"start","seed":5000000000,"timer":30,"players":[{"id":"p1","ia":true}]}""")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoes the client's close code, so the closing handshake completes on both
                // sides.
                webSocket.close(code, null)
            }
        }))
        val messages = ArrayList<HashMap<String, Any?>>()
        var closedNormally: Boolean? = null
        var closedOnMain = false
        val listener = object : GameSocketListener {
            override fun onDisconnect(normal: Boolean) {
                closedNormally = normal
                // Recorded to show the disconnect callback is delivered on the main looper.
                closedOnMain = Looper.myLooper() == Looper.getMainLooper()
            }

            override fun onMessage(params: HashMap<String, Any?>) {
                messages.add(params)
            }
        }

        GameSocket.instance.connect(listener, server.url("/room/1").toString())
        waitFor { messages.isNotEmpty() }

        assertEquals("a1", server.takeRequest().getHeader("Authorization"))
        assertEquals(5000000000L, messages[0]["seed"])
        assertEquals(30, messages[0]["timer"])
        // Nested JSON objects arrive as HashMaps inside an ArrayList.
        assertTrue((messages[0]["players"] as ArrayList<*>)[0] is HashMap<*, *>)
        GameSocket.instance.disconnect()
        waitFor { closedNormally != null }
        // A close that the app starts counts as normal.
        assertEquals(true, closedNormally)
        assertTrue(closedOnMain)
    }
}
