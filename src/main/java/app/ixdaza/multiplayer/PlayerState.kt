/*
 * Holds one seat of a saved game, filled by restoreFromJson from a Gson object; handValues and
 * handColors return the same lists as handValue and handColor, not copies.
 */
package app.ixdaza.multiplayer

import com.google.gson.JsonObject

/**
 * A seat in a saved game. handColor holds suit + deckIndex * 10.
 */
class PlayerState {
    var score: Int = 0
    var marriageCounts: IntArray = IntArray(4)
    var position: Int = 0
    var name: String = ""
    var handValue: ArrayList<Int> = ArrayList()
    var handColor: ArrayList<Int> = ArrayList()

    val handValues: ArrayList<Int> get() = handValue
    val handColors: ArrayList<Int> get() = handColor

    fun restoreFromJson(json: JsonObject) {
        score = json.get("score").asInt
        position = json.get("position").asInt
        name = json.get("name").asString
        val counts = json.get("marriageCounts").asJsonArray
        // Always four counts: a shorter saved array is padded with 0 and extra entries are
        // dropped, so [2] gives [2, 0, 0, 0].
        marriageCounts = IntArray(4) { if (it < counts.size()) counts[it].asInt else 0 }
        handValue = ArrayList(json.get("handValue").asJsonArray.map { it.asInt })
        handColor = ArrayList(json.get("handColor").asJsonArray.map { it.asInt })
    }
}
