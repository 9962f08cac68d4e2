package app.network

/**
 * The server client, named MatchMakingApi by the matchmaking and private room callers.
 */
typealias MatchMakingApi = ApiClient
