/*
 * Exposes the client's api, read anew on each access.
 */
package flipboard.service

/** The content guide's calls to the server (related stories among them). */
class ContentDrawerApi(private val client: FlapClient) {
    val service: FlapApi
        get() = client.api
}
