/*
 * Keeps one process-wide WebSocket to the game server and turns OkHttp socket callbacks into calls
 * on a single GameSocketListener. connect replaces any earlier socket, stores the listener and
 * host, and opens a socket only when a token exists. send serialises a parameter map with an added
 * action field. Callbacks are posted to the main looper, where ready tracks whether the socket has
 * opened. Close code 4242 marks a close the app asked for, so only other codes show the
 * server-lost message and reset the player.
 */
package app.network

import android.app.Application
import android.os.Handler
import android.os.Looper
import game.Game
import app.ui.AppViewModel
import com.google.gson.reflect.TypeToken
import com.velteno.ixdaza.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.Locale

/**
 * Class @{link SocketService}
 *
 * This class is responsible of handling web socket
 *
 **/


class SocketService : WebSocketListener() {

    // region variables

    private var socket: WebSocket? = null
    /**
     * Set only in handleOpen and cleared on every close, failure, disconnect and new connect, so
     * handleServerLost shows its message only after a real open.
     */
    private var ready: Boolean = false
    var listener: GameSocketListener? = null
    /**
     * Kept so that a 401 failure can reconnect to the same address after a successful refresh.
     */
    private var host = ""

    companion object {
        @get:JvmName("instance")
        val instance: SocketService by lazy { Holder.instance }
        fun getInstance(): SocketService {
            return instance
        }
    }

    private object Holder {
        val instance = SocketService()
    }

    fun clearReady() {
        ready = false
    }

    fun clearListener() {
        listener = null
    }

    fun hasListener(): Boolean {
        return listener != null
    }

    //endregion

    //region funcs

    fun send(action: MessageType, params: HashMap<String, Any>) {
        // This changes the caller's map, and an existing "action" key is overwritten.
        params["action"] = action.value
        val data = JsonCodec.getInstance().toJson(params)
        println("message sent: $data")
        // Before connect, or when connect found no token, socket is null and the message is
        // dropped without error.
        socket?.send(data)
    }

    fun connect(delegate: GameSocketListener, host: String, index: Int = 0) {
        // cancel drops any previous socket's queued messages instead of closing it gracefully.
        socket?.cancel()
        socket = null
        ready = false
        listener = delegate
        this@SocketService.host = host
        // With no token nothing is opened, socket stays null and the listener gets no callback.
        ApiClient.getInstance().auth().token()?.let { token ->
            val request = Request.Builder().url(host)
                .header("Authorization", token)
                .header("Platform", "android")
                .header("Game", "IXDAZA".lowercase(Locale.ROOT))
                .header(
                    "App-Version",
                    "3.0.14".replace(".dev", "").replace(".prod", "")
                )
            // For example, index 2 adds the header Index: 2, while the default 0 sends none.
            if (index != 0) {
                request.header("Index", index.toString())
            }
            socket = OkHttpClient.Builder().build().newWebSocket(request.build(), this)
        }
    }

    fun disconnect(delay: Double = 0.0) {
        // Code 4242 is the one onClosed and onClosing treat as an app-requested close. ready is
        // cleared at once rather than when onClosed arrives.
        socket?.close(4242, null)
        ready = false
    }

    // endregion

    // region helpers

    private fun handleOpen() {
        ready = true
        listener?.onOpen()
    }

    private fun handleServerLost() {
        if (ready) {
            AppViewModel.instance.displaySnackMessage(
                AppViewModel.instance.getApplication<Application>()
                    .getString(R.string.SERVER_LOST)
            )
            Game.getInstance().setPlayer(Game.getInstance().session.playerId)
        }
        clearReady()
        listener?.onDisconnect(false)
    }

    private fun handleClosing() {
        listener?.onDisconnect(false)
        clearReady()
        AppViewModel.instance.displaySnackMessage(
            AppViewModel.instance.getApplication<Application>()
                .getString(R.string.SERVER_LOST)
        )
        Game.getInstance().setPlayer(Game.getInstance().session.playerId)
    }

    private fun handleDisconnect() {
        clearReady()
        listener?.onDisconnect(false)
    }

    private fun handleFailure() {
        clearReady()
        listener?.onDisconnect(false)
    }

    private fun handleMessage(text: String) {
        // The anonymous TypeToken subclass passes the full generic type to the decoder.
        val type = object : TypeToken<HashMap<String, Any?>>() {}
        val message = JsonCodec.getInstance().fromJson<HashMap<String, Any?>>(text, type)
        println("message received: $text")
        listener?.onMessage(message)
    }

    // endregion

    // region websocketlistener

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        // The app's own close reports onDisconnect(true). Other codes go through handleServerLost,
        // or only clear ready when no listener is set.
        if (code == 4242) {
            clearReady()
            listener?.run { Handler(Looper.getMainLooper()).post { onDisconnect(true) } }
        } else {
            listener?.run { Handler(Looper.getMainLooper()).post { handleServerLost() } }
                ?: run { clearReady() }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        // handleClosing is posted first and clears ready. A later onClosed then skips the snack
        // message, but the listener can receive onDisconnect(false) twice.
        if (code != 4242) {
            listener?.run { Handler(Looper.getMainLooper()).post { handleClosing() } }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        // A null response means the socket failed without any HTTP reply, such as a network error.
        response?.let {
            if (it.code == 401) {
                // runBlocking holds the OkHttp callback thread until the refresh coroutine
                // finishes.
                runBlocking {
                    launch {
                        val refreshResponse = ApiClient.getInstance().refreshResponse()
                        if (refreshResponse?.isSuccessful == true) {
                            // On success the same listener and host are reused, and connect runs
                            // on this background thread rather than being posted.
                            listener?.run { connect(this, host) }
                        } else {
                            Handler(Looper.getMainLooper()).post {
                                clearReady()
                                listener?.onDisconnect(false)
                            }
                        }
                    }
                }
            } else {
                Handler(Looper.getMainLooper()).post { handleDisconnect() }
            }
        } ?: run {
            listener?.run { Handler(Looper.getMainLooper()).post { handleFailure() } }
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        // Posting keeps message handling and the listener on the main thread, in arrival order.
        Handler(Looper.getMainLooper()).post { handleMessage(text = text) }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Handler(Looper.getMainLooper()).post { handleOpen() }
    }

    // endregion
}
