package app.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

/**
 * Class @{link JsonCodec}
 *
 * Gson for the models. Untyped JSON (a map or Any) is decoded the way the socket's readers cast
 * it: objects as HashMap, arrays as ArrayList, whole numbers as Int (Long when too big for Int),
 * other numbers as Double.
 *
 **/
class JsonCodec private constructor() {

    private val gson = Gson()

    fun toJson(value: Any): String = gson.toJson(value)

    fun <T> fromJson(json: String, type: TypeToken<T>): T {
        // Any, Map and HashMap all pass this test. Gson's own mapping would give LinkedTreeMap and
        // a Double for every number, which the readers' casts do not expect.
        if (type.rawType.isAssignableFrom(HashMap::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return plain(JsonParser.parseString(json)) as T
        }
        return gson.fromJson(json, type)
    }

    private fun plain(element: JsonElement): Any? {
        if (element.isJsonNull) return null
        if (element.isJsonObject) {
            val map = HashMap<String, Any?>()
            for ((key, value) in element.asJsonObject.entrySet()) map[key] = plain(value)
            return map
        }
        if (element.isJsonArray) {
            val list = ArrayList<Any?>()
            for (value in element.asJsonArray) list.add(plain(value))
            return list
        }
        val primitive = element.asJsonPrimitive
        if (primitive.isBoolean) return primitive.asBoolean
        if (primitive.isNumber) {
            val text = primitive.asString
            // For example, "7" gives Int 7, "3000000000" gives a Long, and "7.0" or "1e3" give a
            // Double.
            return text.toIntOrNull() ?: text.toLongOrNull() ?: text.toDouble()
        }
        return primitive.asString
    }

    companion object {
        private val instance = JsonCodec()
        fun getInstance(): JsonCodec {
            return instance
        }
    }
}
