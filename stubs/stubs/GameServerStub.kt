// A stand-in of the game server, for tests and tries: the real server is not part of this project.
// It keeps everything in memory, listens on 127.0.0.1 (a free port) and serves only the requests the
// app's client (app/network) sends: accounts and sessions, the player, the leaderboard, the shop, linking, tournaments,
// matchmaking and private rooms, and the socket rooms that relay game messages.
// Tests start it themselves: GameServerStub().start(), point ApiClient's baseUrl at url, stop().
// Its main serves where the app's server_url setting points, for the app started by hand (README).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.schedule
import kotlin.random.Random

class GameServerStub : Dispatcher() {
    // Whole numbers stay whole when a message is relayed.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val server = MockWebServer()
    private val timer = Timer(true)
    private var nextId = 0

    /** Players by id, as the JSON maps the client reads. */
    val players = ConcurrentHashMap<String, MutableMap<String, Any?>>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    val rooms = ConcurrentHashMap<String, Room>()
    /** Seconds a tournament lasts from its start; it also ends once every entry has played its games. */
    var tournamentSeconds = 1800L
    private var tournamentStart = System.currentTimeMillis() / 1000
    private val tournament = mutableMapOf<String, Any?>("id" to "t1", "price" to 100, "reward" to 1000, "max_game_count" to 10)
    /** Tournament scores by player id: [score, game count]. */
    private val entries = LinkedHashMap<String, IntArray>()

    /** What a player's map holds that others may not see. */
    private val hidden = setOf("access_token", "refresh_token", "email", "password", "coins", "tournament_result")

    /** Seconds a public room waits for people before filling its empty seats with AI players. */
    var publicFillSeconds = 30

    val url: String get() = server.url("/").toString()

    fun start(address: InetAddress = InetAddress.getByName("127.0.0.1"), port: Int = 0): GameServerStub {
        server.dispatcher = this
        server.start(address, port)
        return this
    }

    /** A room's socket address, on this server. */
    private fun host(room: Room) = server.url("/room/${room.id}").toString().replaceFirst("http", "ws")

    fun stop() {
        timer.cancel()
        server.shutdown()
    }

    /** Ends every session, as when access tokens expire: the next call answers 401. */
    fun expireSessions() = accessTokens.clear()

    @Synchronized
    private fun id(prefix: String) = prefix + (++nextId)

    private fun issueTokens(player: MutableMap<String, Any?>): MutableMap<String, Any?> {
        val access = id("access-")
        val refresh = id("refresh-")
        accessTokens[access] = player["id"] as String
        refreshTokens[refresh] = player["id"] as String
        player["access_token"] = access
        player["refresh_token"] = refresh
        return player
    }

    private fun reply(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun fail(code: Int, internalCode: Int = 0) = reply(code, mapOf("code" to internalCode, "message" to "error"))

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.trim('/').split('/')
        val text = request.body.readUtf8()
        val body: Map<String, Any?> = if (text.isBlank()) emptyMap() else gson.fromJson(text, Map::class.java) as Map<String, Any?>
        val route = request.method + " " + path.joinToString("/")
        synchronized(this) {
            if (route == "POST auth/register") {
                val player = mutableMapOf<String, Any?>("id" to id("p"), "username" to body["device_name"],
                    "country_code" to body["country"], "score" to 0, "picture" to "p1", "coins" to 500,
                    "user_color" to "", "items" to mutableListOf<String>(), "is_waiting" to false, "ia" to false,
                    "event" to mapOf("type" to ""))
                players[player["id"] as String] = player
                return reply(200, issueTokens(player))
            }
            if (route == "POST auth/refresh-session") {
                val player = refreshTokens.remove(body["refresh_token"])?.let { players[it] } ?: return fail(404)
                issueTokens(player)
                return reply(200, mapOf("access_token" to player["access_token"], "refresh_token" to player["refresh_token"]))
            }
            val me = request.getHeader("Authorization")?.let { accessTokens[it] }?.let { players[it] } ?: return fail(401)
            endTournament()
            // A tournament's result is given once, with the player.
            if (route == "GET player") me.remove("tournament_result")?.let { return reply(200, me + ("tournament_result" to it)) }
            val myId = me["id"] as String
            return when {
                route == "GET player" -> reply(200, me)
                // The leaderboard: every player by score, 20 a page after the cursor's player, with the count and my rank.
                route == "GET players/rank" -> {
                    val ranked = players.values.sortedByDescending { it["score"] as Int }
                    val after = request.requestUrl!!.queryParameter("cursor")?.let { c -> ranked.indexOfFirst { it["id"] == c } + 1 } ?: 0
                    reply(200, mapOf("count" to ranked.size, "rank" to ranked.indexOf(me) + 1, "players" to ranked.drop(after).take(20)
                        .map { p -> p.filterKeys { it !in hidden } }))
                }
                route == "POST player/buy" -> {
                    val coins = (me["coins"] as Int) + (body["amount"] as Number).toInt()
                    if (coins < 0) return fail(400, 30)
                    me["coins"] = coins
                    val item = body["item_id"] as? String ?: ""
                    if (item != "" && item != "paywall") (me["items"] as MutableList<String>).add(item)
                    reply(200, me)
                }
                route == "POST auth/link" -> link(me, body)
                route == "POST matchmaking/find" || route == "POST matchmaking/create" -> {
                    val private = body["private"] == true
                    val filter = body["filter"] as? String
                    val tournamentId = body["tournament_id"] as? String
                    val room = rooms.values.firstOrNull {
                        !private && !it.private && !it.started && it.filter == filter && it.tournamentId == tournamentId &&
                            it.expected.size < 4
                    } ?: Room(id("room"), private, body["title"] as? String, filter, tournamentId, myId).also { rooms[it.id] = it }
                    room.expected.add(myId)
                    reply(200, mapOf("host" to host(room)))
                }
                route == "GET matchmaking/private" -> reply(200, rooms.values.filter { it.private && !it.started }.map {
                    mapOf("id" to it.id, "title" to it.title, "master" to it.master, "slots" to 4, "is_private" to true,
                        "host" to host(it), "players" to it.roster(), "filter" to (it.filter ?: ""))
                })
                route == "GET tournaments" -> reply(200, listOf(tournament + mapOf("is_registered" to (myId in entries), "end_at" to tournamentStart + tournamentSeconds,
                    "game_count" to (entries[myId]?.get(1) ?: 0), "player_count" to entries.size)))
                path.size == 3 && route.startsWith("GET tournaments/") && path[2] == "rank" -> {
                    val ranked = entries.entries.sortedByDescending { it.value[0] }.map { it.key }
                    val after = request.requestUrl!!.queryParameter("cursor")?.let { ranked.indexOf(it) + 1 } ?: 0
                    reply(200, mapOf("count" to ranked.size, "rank" to ranked.indexOf(myId).let { if (it < 0) null else it + 1 },
                        "players" to ranked.drop(after).take(20).map { entry(it) }))
                }
                path.size == 3 && route.startsWith("POST tournaments/") && path[2] == "join" -> {
                    if (myId !in entries) {
                        val coins = (me["coins"] as Int) - (tournament["price"] as Int)
                        if (coins < 0) return fail(400, 30)
                        me["coins"] = coins
                        entries[myId] = intArrayOf(0, 0)
                    }
                    reply(200, emptyMap<String, Any>())
                }
                route.startsWith("GET room/") -> rooms[path[1]]?.let { MockResponse().withWebSocketUpgrade(it.Seat(me)) } ?: fail(404)
                else -> fail(404)
            }
        }
    }

    // Linking an email and password (already hashed by the client) to the account; code 21: the email
    // belongs to another account (the app lets the user choose), 23: bad credentials.
    private fun link(me: MutableMap<String, Any?>, body: Map<String, Any?>): MockResponse {
        val owner = players.values.firstOrNull { it["email"] == body["email"] && it !== me }
        val mode = body["mode"] as? String
        if (mode == "retrieve") {
            val account = owner ?: me.takeIf { it["email"] == body["email"] }
            return if (account != null && account["password"] == body["password"]) reply(200, issueTokens(account)) else fail(403, 23)
        }
        if (owner != null && owner["password"] != body["password"]) return fail(403, 23)
        if (owner != null && mode == null) return fail(409, 21)
        owner?.set("email", null)
        me["email"] = body["email"]
        me["password"] = body["password"]
        return reply(200, me)
    }

    private fun entry(id: String): Map<String, Any?> = players[id]!!.let { p ->
        mapOf("id" to id, "picture" to p["picture"], "country_code" to p["country_code"], "username" to p["username"],
            "user_color" to p["user_color"], "score" to entries[id]!![0], "game_count" to entries[id]!![1])
    }

    /**
     * Ends the tournament once its time is up or every entry has played its games: each entrant gets
     * its result (rank, score, the podium; the winner also the reward) and a new tournament begins.
     */
    private fun endTournament() {
        val now = System.currentTimeMillis() / 1000
        if (now < tournamentStart + tournamentSeconds && (entries.isEmpty() || entries.values.any { it[1] < tournament["max_game_count"] as Int })) return
        val ranked = entries.keys.sortedByDescending { entries[it]!![0] }
        val winners = ranked.take(3).map { mapOf("player" to players[it]!!.filterKeys { k -> k !in hidden }, "score" to entry(it)) }
        ranked.forEachIndexed { i, id ->
            val reward = if (i == 0) tournament["reward"] as Int else 0
            players[id]!!["coins"] = players[id]!!["coins"] as Int + reward
            players[id]!!["tournament_result"] = listOf(mapOf("rank" to i + 1, "score" to entries[id]!![0], "reward" to reward,
                "tournament" to tournament + mapOf("player_count" to ranked.size, "game_count" to entries[id]!![1], "end_at" to now), "winners" to winners))
        }
        entries.clear()
        tournament["id"] = id("t")
        tournamentStart = now
    }

    /** Records the end of a game: scores, never below zero as the client keeps them, and tournament scores in a tournament room. */
    private fun end(room: Room, message: Map<String, Any?>) = synchronized(this) {
        for (score in message["scores"] as? List<Map<String, Any?>> ?: return) {
            val id = score["player_id"] as? String ?: continue
            players[id]?.let { it["score"] = maxOf(0, (it["score"] as Int) + ((score["score"] as? Number)?.toInt() ?: 0)) }
            if (room.tournamentId == tournament["id"]) entries[id]?.let {
                it[0] += (score["tournament_score"] as? Number)?.toInt() ?: 0
                it[1]++
            }
        }
    }

    /** A socket room: it gathers its players, then starts the game and relays its messages. */
    inner class Room(val id: String, val private: Boolean, val title: String?, val filter: String?,
                     val tournamentId: String?, var master: String) {
        val expected = mutableSetOf<String>()
        val seated = mutableListOf<MutableMap<String, Any?>>()
        private val sockets = LinkedHashMap<String, WebSocket>()
        private val history = mutableListOf<Any?>()
        var started = false
        private var ended = false
        private var seed = 0L
        private var fillScheduled = false

        fun roster() = seated.map { p -> p.filterKeys { it !in hidden } }

        private fun send(to: String, message: Map<String, Any?>) = sockets[to]?.send(gson.toJson(message))

        private fun broadcast(message: Map<String, Any?>, except: String? = null) =
            sockets.keys.filter { it != except }.forEach { send(it, message) }

        private fun find() = broadcast(mapOf("event" to "find", "players" to roster(), "timer" to publicFillSeconds))

        @Synchronized
        fun join(player: MutableMap<String, Any?>, socket: WebSocket) {
            val playerId = player["id"] as String
            sockets[playerId] = socket
            if (started) {
                send(playerId, mapOf("event" to "resume", "players" to roster(), "seed" to seed, "master" to master,
                    "id" to id, "history" to history, "filter" to filter))
                return
            }
            seated.removeAll { it["id"] == playerId }
            seated.add(player.toMutableMap().also { it["is_waiting"] = private && playerId != master })
            find()
            if (!private && seated.size == 4) start()
            else if (!private && !fillScheduled) {
                fillScheduled = true
                timer.schedule(publicFillSeconds * 1000L) { fill() }
            }
        }

        @Synchronized
        fun fill() {
            if (started) return
            seated.filter { it["is_waiting"] == true }.forEach { refuse(it["id"] as String) }
            while (seated.size < 4) {
                val ai = id("ai")
                seated.add(mutableMapOf("id" to ai, "username" to "Bot ${seated.size}", "country_code" to "",
                    "score" to 0, "picture" to "p2", "user_color" to "", "ia" to true, "is_waiting" to false))
            }
            start()
        }

        private fun start() {
            started = true
            seed = Random.nextInt(1, Int.MAX_VALUE).toLong()
            broadcast(mapOf("event" to "start", "players" to roster(), "seed" to seed, "master" to master, "id" to id))
        }

        private fun refuse(playerId: String) {
            send(playerId, mapOf("event" to "join", "is_allowed" to false))
            seated.removeAll { it["id"] == playerId }
            sockets.remove(playerId)
        }

        @Synchronized
        fun receive(from: String, text: String) {
            val message = gson.fromJson(text, Map::class.java) as Map<String, Any?>
            val action = message["action"] as? String ?: return
            when {
                action == "fill" -> if (from == master) fill()
                action == "join" -> if (from == master && !started) {
                    val playerId = message["player_id"] as? String ?: return
                    if (message["is_allowed"] != true) refuse(playerId)
                    else seated.firstOrNull { it["id"] == playerId }?.let {
                        it["is_waiting"] = false
                        send(playerId, mapOf("event" to "join", "is_allowed" to true))
                        find()
                    }
                }
                else -> {
                    val relayed = message - "action" + mapOf("event" to action, "player" to from)
                    history.add(relayed)
                    broadcast(relayed, except = from)
                    // Every person at the table sends the results: the room counts them once.
                    if (action == "end" && !ended) end(this, message).also { ended = true }
                }
            }
        }

        @Synchronized
        fun leave(playerId: String, socket: WebSocket) {
            if (sockets[playerId] !== socket) return
            sockets.remove(playerId)
            if (!started) seated.removeAll { it["id"] == playerId }
            if (playerId == master) {
                master = (seated.firstOrNull { it["ia"] != true && it["is_waiting"] != true && it["id"] in sockets }
                    ?: seated.firstOrNull { it["id"] in sockets })?.get("id") as? String ?: master
            }
            broadcast(mapOf("event" to "disconnect", "player" to playerId, "master" to master))
            if (!started) find()
        }

        /** One player's socket in this room. */
        inner class Seat(private val player: MutableMap<String, Any?>) : WebSocketListener() {
            private val playerId = player["id"] as String

            override fun onOpen(webSocket: WebSocket, response: Response) = join(player, webSocket)

            override fun onMessage(webSocket: WebSocket, text: String) = receive(playerId, text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                leave(playerId, webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(playerId, webSocket)
        }
    }
}

/** Serves on the address and port of the app's server_url setting until stopped (README). */
fun main() {
    val setting = Regex("name=\"server_url\"[^>]*>([^<]+)<").find(File("src/main/res/values/strings.xml").readText())!!.groupValues[1]
    val url = setting.toHttpUrl()
    GameServerStub().start(InetAddress.getByName(url.host), url.port)
    println("Game server stand-in at $setting")
    Thread.currentThread().join()
}
