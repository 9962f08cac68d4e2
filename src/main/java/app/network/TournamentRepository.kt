package app.network

/**
 * The server client, named TournamentRepository by the tournament callers.
 */
typealias TournamentRepository = ApiClient
