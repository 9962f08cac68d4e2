/*
 * Fills one player's round result from a JSON object: score, player index, name, four belote
 * values, and two integer lists read from handValue and handColor.
 */
package app.ixdaza.multiplayer

import com.google.gson.JsonObject

class RoundScore {
    var score = 0
    var index = 0
    var beloteDeclarations = intArrayOf(0, 0, 0, 0)
    var name = ""
    val have = ArrayList<Int>()
    val haveColor = ArrayList<Int>()

    fun init(json: JsonObject) {
        // Unless all six keys are present and non-null, the object is left unchanged.
        if (json.has("score") && json.get("score") != null
            && json.has("playerIndex") && json.get("playerIndex") != null && json.has("name") &&
            json.get("name") != null
        ) {
            if (json.has("handValue") && json.get("handValue") != null && json.has("handColor") && json.get(
                    "handColor"
                ) != null
            ) {
                if (json.has("beloteCards") && json.get("beloteCards") != null) {
                    // score is set before the belote array is checked, so a record with a
                    // wrong-length beloteCards array still updates score but nothing else.
                    score = json.get("score").asInt
                    val beloteArray = json.get("beloteCards").asJsonArray
                    if (!beloteArray.isEmpty && beloteArray.isJsonArray) {
                        if (beloteArray.count() == 4) {
                            var i = 0
                            for (e in beloteArray) {
                                beloteDeclarations[i] = e.asInt
                                ++i
                            }
                            index = json.get("playerIndex").asInt
                            name = json.get("name").asString
                            // Values are appended, so calling init twice adds to the earlier
                            // entries.
                            val have = json.get("handValue").asJsonArray
                            if (!have.isEmpty && have.isJsonArray) {
                                for (e in have) {
                                    this.have.add(e.asInt)
                                }
                                // handColor is read only when handValue is non-empty.
                                val haveColor = json.get("handColor").asJsonArray
                                if (!haveColor.isEmpty && haveColor.isJsonArray) {
                                    for (e in haveColor) {
                                        this.haveColor.add(e.asInt)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
