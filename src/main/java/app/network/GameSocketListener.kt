package app.network

/**
 * Interface @{link GameSocketListener}
 *
 * This interface is responsible for listen action send from the server
 *
 **/

interface GameSocketListener {
    fun onOpen()
    /**
     * failure is true only when the socket failed without any HTTP response.
     */
    fun disconnected(failure: Boolean = false)
    fun onMessage(params: HashMap<String, Any>)
}
