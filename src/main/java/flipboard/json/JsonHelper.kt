/*
 * Turns values into JSON text and parses JSON text back, using one shared Gson instance.
 */
package flipboard.json

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/** Values to JSON text and back. */
object JsonHelper {
    private val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** The value [json] holds, as [type]; null when it is not JSON of that type. */
    @JvmStatic
    fun <T> fromJson(json: String, type: TypeToken<*>): T? = try {
        // Gson's syntax errors are subclasses of JsonParseException, so malformed text also gives
        // null.
        @Suppress("UNCHECKED_CAST")
        gson.fromJson(json, type.type) as T?
    } catch (e: JsonParseException) {
        null
    }
}
