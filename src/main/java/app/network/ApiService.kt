package app.network

/**
 * The server client, named ApiService by its callers.
 */
typealias ApiService = ApiClient
