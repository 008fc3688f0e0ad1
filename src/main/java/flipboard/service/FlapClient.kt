/*
 * Performs blocking HTTP calls to the app's server with OkHttp and maps the JSON answers with
 * Gson. get and post build a request against baseUrl and hand it to call, which reads the whole
 * body and turns a failed status into an IOException; otherwise it decodes the body as the
 * requested type. fetchSectionPage builds on get to load one page of a section, and api lazily
 * wraps this same client for action calls.
 */
package flipboard.service

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.lang.reflect.Type
import java.net.URLEncoder

/** The app's client of its server: plain JSON over HTTP from [baseUrl]. Calls block; make them off the main thread. */
class FlapClient(private val baseUrl: String) {
    private val http = OkHttpClient()
    private val gson = Gson()

    /** One page of a section: the server's description of the section, its items, and the key of the next page. */
    class SectionPage(val section: Section, val items: List<FeedItem>, val pageKey: String?)

    /**
     * The raw decode target, in which every field may be missing; fetchSectionPage checks it
     * before building a SectionPage.
     */
    private class SectionResponse(val section: Section?, val items: List<FeedItem>?, val pageKey: String?)

    /** The calls for acting on items and sections. */
    val api: FlapApi by lazy { FlapApi(this) }

    fun api(): FlapApi = api

    /** The user's topic boards. */
    fun fetchBoards() = api.fetchBoards()

    fun fetchUser(): User = get("v1/user", User::class.java)

    fun fetchTemplates(): List<SectionPageTemplate> =
        get("v1/config/templates", object : TypeToken<List<SectionPageTemplate>>() {}.type)

    fun fetchSectionPage(remoteId: String, pageKey: String?): SectionPage {
        // A null pageKey asks for the first page; pageKey "x/y" gives ?pageKey=x%2Fy.
        val query = pageKey?.let { "?pageKey=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        val response: SectionResponse = get("v1/sections/" + URLEncoder.encode(remoteId, "UTF-8") + query, SectionResponse::class.java)
        // A missing section fails the call with an IOException; missing items become an empty
        // list.
        return SectionPage(response.section ?: throw IOException("No section $remoteId"), response.items.orEmpty(), response.pageKey)
    }

    /** GETs [path] (relative to the base address) and reads the JSON answer as [type]; a failed call throws with the server's message. */
    fun <T> get(path: String, type: Type): T = call(Request.Builder().url(baseUrl + path).build(), type)

    /** POSTs [body] as JSON to [path] and reads the JSON answer as [type]. */
    fun <T> post(path: String, body: Any, type: Type): T =
        call(Request.Builder().url(baseUrl + path).post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build(), type)

    private fun <T> call(request: Request, type: Type): T {
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A body that is not JSON, not an object, or has no message falls back to the
                // status, for example "HTTP 503".
                val message = runCatching { JsonParser.parseString(body).asJsonObject.get("message")?.asString }.getOrNull()
                throw IOException(message ?: "HTTP ${response.code}")
            }
            // On a success status with an empty body Gson returns null, so the result may be null
            // despite T.
            return gson.fromJson(body, type)
        }
    }
}
