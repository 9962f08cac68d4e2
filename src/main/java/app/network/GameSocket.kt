package app.network

/**
 * The game socket, named GameSocket by its callers.
 */
typealias GameSocket = SocketService
