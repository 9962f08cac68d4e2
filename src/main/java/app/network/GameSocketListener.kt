package app.network

/**
 * Interface @{link GameSocketListener}
 *
 * This interface is responsible for listen action send from the server
 *
 **/

interface GameSocketListener {
    fun onOpen() {}
    /**
     * normal is true only for the close the app asked for (code 4242).
     */
    fun onDisconnect(normal: Boolean)
    fun onMessage(params: HashMap<String, Any?>)
    fun onForeground() {}
}
