package app.network

import app.prefs.NetworkTokenStore
import app.ui.AppViewModel
import com.velteno.common.network.model.RegisterRequest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private val client get() = ApiClient.getInstance()

    private fun player(id: String, access: String, refresh: String) =
        """{"id":"$id","username":"Dev","country_code":"FR","score":0,"picture":"p1","coins":100,
           "user_color":"","items":[],"access_token":"$access","refresh_token":"$refresh",
           "is_waiting":false,"ia":false,"event":{"type":""}}"""

    @Before
    fun setUp() {
        server.start()
        AppViewModel.instance = AppViewModel(RuntimeEnvironment.getApplication())
        client.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun newDeviceRegistersThenFetchesItsPlayer() = runBlocking {
        server.enqueue(MockResponse().setBody(player("p1", "a1", "r1")))
        server.enqueue(MockResponse().setBody(player("p1", "", "")))

        val (registered, error) = client.registerPlayer(RegisterRequest("Pixel", "FR"))
        assertNull(error)
        assertEquals("p1", registered?.id)
        assertTrue(client.account.isRegistered())
        client.fetchPlayer()

        val register = server.takeRequest()
        assertEquals("POST /auth/register", "${register.method} ${register.path}")
        assertTrue(register.body.readUtf8().contains("\"device_name\":\"Pixel\""))
        val fetch = server.takeRequest()
        assertEquals("GET /player", "${fetch.method} ${fetch.path}")
        assertEquals("a1", fetch.getHeader("Authorization"))
        assertEquals("ixdaza", fetch.getHeader("Game"))
        assertEquals("p1", AppViewModel.instance.player.value?.id)
    }

    @Test
    fun rejectedTokenIsRefreshedThroughNetworkProxyAndRetried() = runBlocking {
        val store = NetworkTokenStore(RuntimeEnvironment.getApplication())
        store.setAccessToken("old")
        store.setRefreshToken("r1")
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("""{"access_token":"a2","refresh_token":"r2"}"""))
        server.enqueue(MockResponse().setBody(player("p1", "", "")))

        val (fetched, error) = client.fetchPlayer()

        assertNull(error)
        assertEquals("p1", fetched?.id)
        assertEquals("old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/auth/refresh-session", refresh.path)
        assertTrue(refresh.body.readUtf8().contains("\"refresh_token\":\"r1\""))
        assertEquals("a2", server.takeRequest().getHeader("Authorization"))
        assertEquals("r2", store.getRefreshToken())
    }
}
