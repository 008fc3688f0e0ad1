/*
 * Reads JSON from an input stream one value at a time through a Gson JsonReader: a top-level array
 * yields its elements in turn, and any other value yields itself once.
 */
package flipboard.json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStream
import java.io.InputStreamReader

/** JSON read a value at a time, so that long lists need not be held whole. */
object Json {
    internal val gson = Gson()

    /** The values of type [type] in [input]: the elements of a JSON array, or one JSON value. */
    @JvmStatic
    fun <T : Any> fromJsonStreaming(input: InputStream, type: Class<T>): JsonStream<T> = JsonStream(input, type)
}

/** A stream of JSON values still to be read; [parse] reads them. */
class JsonStream<T : Any>(internal val input: InputStream, internal val type: Class<T>)

/** The stream's values, each read when the iteration reaches it; the input is closed at the end. */
fun <T : Any> JsonStream<T>.parse(): Iterable<T> = Iterable {
    val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8))
    /**
     * peek reads ahead to the first token; an array is opened here so that each later fromJson
     * reads one element.
     */
    val isArray = reader.peek() == JsonToken.BEGIN_ARRAY
    if (isArray) reader.beginArray()
    var single = !isArray
    object : Iterator<T> {
        override fun hasNext(): Boolean {
            // For a single value, the single flag stays true until next reads it. The reader is
            // closed as soon as no value is left.
            val more = if (isArray) reader.hasNext() else single
            if (!more) reader.close()
            return more
        }

        override fun next(): T {
            if (!hasNext()) throw NoSuchElementException()
            single = false
            // fromJson on a reader consumes only the next value and leaves the reader at the one
            // after it.
            return Json.gson.fromJson(reader, type)
        }
    }
}
