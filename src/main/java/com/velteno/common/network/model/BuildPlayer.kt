package com.velteno.common.network.model

/**
 * Builds a Player from a player object of a socket message (the keys of Player's JSON). Numbers may
 * come as Int, Long or Double; a missing field gets an empty or zero value, and "ia" marks an AI.
 */
fun buildPlayer(map: Map<String, Any?>): Player {
    // When the event is missing or is not a map, the Player still gets an Event, with a null type.
    @Suppress("UNCHECKED_CAST")
    val event = map["event"] as? Map<String, Any?>
    // Tokens and password are never taken from the message. A score of 12.7 sent as a Double
    // becomes 12.
    return Player(
        id = map["id"] as? String ?: "",
        username = map["username"] as? String ?: "",
        countryCode = map["country_code"] as? String ?: "",
        score = (map["score"] as? Number)?.toInt() ?: 0,
        picture = map["picture"] as? String ?: "",
        coins = (map["coins"] as? Number)?.toInt() ?: 0,
        usernameColor = map["user_color"] as? String ?: "",
        items = (map["items"] as? List<*>)?.filterIsInstance<String>(),
        accessToken = "",
        refreshToken = "",
        email = map["email"] as? String,
        password = null,
        isWaiting = map["is_waiting"] as? Boolean ?: false,
        ai = map["ia"] as? Boolean ?: false,
        event = Event(event?.get("type") as? String)
    )
}
