/*
 * Turns any value, null included, into JSON text with a shared Gson instance.
 */
package flipboard.json

import com.google.gson.Gson

/** Writes app objects as JSON (for reports and logs). */
object JsonSerialization {
    private val gson = Gson()

    @JvmStatic
    fun toJsonString(value: Any?): String = gson.toJson(value)
}
