package app.network

/**
 * A failed server call: httpCode is the HTTP status (-1 when no answer came), internalCode the
 * "code" of the server's error body (0 when it has none, -1 when no answer came).
 */
data class ApiError(val httpCode: Int, val internalCode: Int)

/**
 * The error half of a client result; callers read the error through value.
 */
class ErrorEvent<out T>(val value: T)
