package app.network

import android.content.ContentResolver
import android.content.Context
import android.text.TextUtils
import app.prefs.NetworkTokenStore
import app.ui.AppViewModel
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velteno.common.network.model.BuyItemRequest
import com.velteno.common.network.model.Game
import com.velteno.common.network.model.LinkRequest
import com.velteno.common.network.model.MatchMakingRequest
import com.velteno.common.network.model.MatchMakingResponse
import com.velteno.common.network.model.Player
import com.velteno.common.network.model.RegisterRequest
import com.velteno.common.network.model.Tournament
import com.velteno.common.network.model.TournamentRank
import com.velteno.common.network.model.Leaderboard
import com.velteno.ixdaza.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Class @{link ApiClient}
 *
 * The game server's client: accounts, the player, coins, matchmaking and tournaments over HTTP.
 * Every request goes through AuthInterceptor, which adds the headers and refreshes the session on a
 * 401. Each call answers a (value, error) pair: one of the two is null.
 *
 **/
class ApiClient private constructor() {

    /**
     * The stored session: the access token sent as Authorization, and whether an account exists.
     */
    inner class Session {
        /**
         * Each call opens a NetworkTokenStore, so nothing is cached in the session itself.
         */
        fun token(): String? = NetworkTokenStore(context).getAccessToken()
        fun isRegistered(): Boolean = NetworkTokenStore(context).hasTokens()
    }

    val context: Context get() = AppViewModel.instance.app
    val contentResolver: ContentResolver get() = context.contentResolver
    val account = Session()

    /**
     * The server's address, ending with "/": the server_url resource unless set.
     */
    var baseUrl: String? = null
        get() = field ?: context.getString(R.string.server_url)

    private val interceptor = AuthInterceptor()
    /**
     * The same AuthInterceptor serves as both interceptor and authenticator. OkHttp calls the
     * authenticator when a response is a 401.
     */
    private val http = OkHttpClient.Builder().addInterceptor(interceptor).authenticator(interceptor).build()
    private val json = "application/json; charset=utf-8".toMediaType()

    fun auth(): Session = account

    // region account

    suspend fun registerPlayer(request: RegisterRequest): Pair<Player?, ErrorEvent<ApiError>?> {
        val result = call("POST", url("auth", "register"), request, object : TypeToken<Player>() {})
        // Tokens from a successful register are kept for later requests.
        result.first?.let { storeTokens(it) }
        return result
    }

    /**
     * On success the fetched player becomes AppViewModel's player.
     */
    suspend fun fetchPlayer(): Pair<Player?, ErrorEvent<ApiError>?> {
        val result = call("GET", url("player"), null, object : TypeToken<Player>() {})
        result.first?.let { AppViewModel.instance.player.value = it }
        // An ended tournament's result comes with the player: Home shows it.
        if (result.first?.tournamentResults.isNullOrEmpty() == false) AppViewModel.instance.showOverlay(AppViewModel.AppScreen.TournamentResult)
        return result
    }

    /**
     * amount is the coin change; the answer is the updated player.
     */
    suspend fun buyItem(request: BuyItemRequest): Pair<Player?, ErrorEvent<ApiError>?> {
        return call("POST", url("player", "buy"), request, object : TypeToken<Player>() {})
    }

    /**
     * The linked (or retrieved) account's player becomes AppViewModel's player, with its tokens.
     */
    suspend fun link(request: LinkRequest): Pair<Player?, ErrorEvent<ApiError>?> {
        val result = call("POST", url("auth", "link"), request, object : TypeToken<Player>() {})
        result.first?.let {
            storeTokens(it)
            AppViewModel.instance.player.value = it
        }
        return result
    }

    /**
     * Blocking: AuthInterceptor calls it on OkHttp's thread. Sends the stored refresh token and stores
     * the new tokens on success. Null when there is no refresh token or no answer.
     */
    fun refreshResponse(): Response? {
        val store = NetworkTokenStore(context)
        val refreshToken = store.getRefreshToken() ?: return null
        val request = newRequest("POST", url("auth", "refresh-session"), mapOf("refresh_token" to refreshToken))
        return try {
            http.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Each token is stored only when the answer holds it as a string. A missing
                    // token keeps the stored value.
                    val tokens: HashMap<String, Any?>? = JsonCodec.getInstance().fromJson(
                        response.body?.string() ?: "", object : TypeToken<HashMap<String, Any?>>() {})
                    (tokens?.get("access_token") as? String)?.let { store.setAccessToken(it) }
                    (tokens?.get("refresh_token") as? String)?.let { store.setRefreshToken(it) }
                }
                // Returned even when the refresh fails, so the caller sees the status code.
                response
            }
        } catch (e: IOException) {
            null
        } catch (e: JsonParseException) {
            null
        }
    }

    // endregion

    // region matchmaking

    suspend fun findMatch(request: MatchMakingRequest): Pair<MatchMakingResponse?, ErrorEvent<ApiError>?> {
        return call("POST", url("matchmaking", "find"), request, object : TypeToken<MatchMakingResponse>() {})
    }

    suspend fun createMatch(request: MatchMakingRequest): Pair<MatchMakingResponse?, ErrorEvent<ApiError>?> {
        return call("POST", url("matchmaking", "create"), request, object : TypeToken<MatchMakingResponse>() {})
    }

    suspend fun getPrivateGames(): Pair<List<Game>?, ErrorEvent<ApiError>?> {
        return call("GET", url("matchmaking", "private"), null, object : TypeToken<List<Game>>() {})
    }

    // endregion

    // region tournaments

    suspend fun fetchTournaments(): Pair<List<Tournament>?, ErrorEvent<ApiError>?> {
        return call("GET", url("tournaments"), null, object : TypeToken<List<Tournament>>() {})
    }

    /**
     * A null cursor asks for the first page; otherwise the page after the player with that id.
     */
    suspend fun getTournamentRank(cursor: String?, tournamentId: String): Pair<TournamentRank?, ErrorEvent<ApiError>?> {
        val url = url("tournaments", tournamentId, "rank").newBuilder()
        // HttpUrl encodes the cursor as a query parameter.
        cursor?.let { url.addQueryParameter("cursor", it) }
        return call("GET", url.build(), null, object : TypeToken<TournamentRank>() {})
    }

    suspend fun joinTournament(tournamentId: String): Pair<Any?, ErrorEvent<ApiError>?> {
        return call("POST", url("tournaments", tournamentId, "join"), null, object : TypeToken<Any>() {})
    }

    // endregion

    // region leaderboard

    /**
     * A null cursor asks for the first page; otherwise the page after the player with that id.
     */
    suspend fun getLeaderboard(cursor: String?): Pair<Leaderboard?, ErrorEvent<ApiError>?> {
        val url = url("players", "rank").newBuilder()
        cursor?.let { url.addQueryParameter("cursor", it) }
        return call("GET", url.build(), null, object : TypeToken<Leaderboard>() {})
    }

    // endregion

    // region helpers

    private fun url(vararg segments: String): HttpUrl {
        // baseUrl's getter falls back to server_url, so the value is never null here.
        val builder = baseUrl!!.toHttpUrl().newBuilder()
        // addPathSegment encodes each segment, so an id that contains "/" stays one segment.
        for (segment in segments) builder.addPathSegment(segment)
        return builder.build()
    }

    private fun newRequest(method: String, url: HttpUrl, body: Any?): Request {
        // OkHttp rejects a body on GET and requires one on POST, so a POST with no body sends
        // "{}".
        val requestBody = when {
            body != null -> JsonCodec.getInstance().toJson(body).toRequestBody(json)
            method == "GET" -> null
            else -> "{}".toRequestBody(json)
        }
        return Request.Builder().url(url).method(method, requestBody).build()
    }

    private suspend fun <T> call(method: String, url: HttpUrl, body: Any?, type: TypeToken<T>): Pair<T?, ErrorEvent<ApiError>?> {
        // Runs on the IO dispatcher because execute() blocks the thread.
        return withContext(Dispatchers.IO) {
            try {
                http.newCall(newRequest(method, url, body)).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        Pair(JsonCodec.getInstance().fromJson(text, type), null)
                    } else {
                        // Example: a 409 whose body is {"code": 12} gives ApiError(409, 12).
                        Pair(null, ErrorEvent(ApiError(response.code, internalCode(text))))
                    }
                }
            } catch (e: IOException) {
                // -1, -1 marks a call with no usable answer: a network failure or a body that
                // cannot be parsed.
                Pair(null, ErrorEvent(ApiError(-1, -1)))
            } catch (e: JsonParseException) {
                Pair(null, ErrorEvent(ApiError(-1, -1)))
            }
        }
    }

    /**
     * Returns the body's numeric "code". It gives 0 when the code is absent or the body cannot be
     * read as a map.
     */
    private fun internalCode(text: String): Int {
        return try {
            val body = JsonCodec.getInstance().fromJson(text, object : TypeToken<HashMap<String, Any?>>() {})
            (body["code"] as? Number)?.toInt() ?: 0
        } catch (e: Exception) {
            0
        }
    }

    private fun storeTokens(player: Player) {
        val store = NetworkTokenStore(context)
        // Gson leaves a missing token null; such an answer keeps the stored tokens.
        if (!TextUtils.isEmpty(player.accessToken) && !TextUtils.isEmpty(player.refreshToken)) {
            store.setAccessToken(player.accessToken)
            store.setRefreshToken(player.refreshToken)
        }
    }

    // endregion

    companion object {
        /**
         * The getter is renamed because its default JVM name would clash with getInstance() below.
         */
        @get:JvmName("instance")
        val instance: ApiClient by lazy { ApiClient() }
        fun getInstance(): ApiClient {
            return instance
        }
    }
}
