/*
 * Wraps the server's item and section actions as lazy RxJava streams over one FlapClient. Each
 * method builds a path and a JSON body map, and the blocking request goes out only when the
 * returned Completable or Observable is subscribed, on whatever thread the subscriber chose. Most
 * calls go through post, which reads the answer as a generic JsonObject. A few pass a concrete
 * class or a TypeToken so Gson builds model objects directly. A failure comes back as the
 * IOException FlapClient throws and ends the stream with an error; acceptInvite alone blocks and
 * turns that exception into a result value.
 */
package flipboard.service

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.flipboard.networking.flap.data.FlapResult
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.Magazine
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException
import java.net.URLEncoder

/**
 * The server's calls for acting on items and sections (share, like, flip into a magazine, boards, pins, mutes,
 * contributors, invites, related stories), each as an Rx stream that makes the call when subscribed: subscribe
 * off the main thread.
 */
class FlapApi(private val client: FlapClient) {
    /**
     * One Gson per instance; only getRelatedStories uses it, to turn the parsed array back into
     * JSON text.
     */
    private val gson = Gson()

    /**
     * Uses form encoding, so "a b/c" becomes "a+b%2Fc"; it is applied to query values only, never
     * to the path itself.
     */
    private fun urlEncode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Reads the answer as a JsonObject whatever its fields, and callers that need nothing from it
     * ignore it. Gson leaves null map values out of the JSON by default, so a null id is absent
     * from the request rather than sent as null.
     */
    private fun post(path: String, body: Map<String, Any?>): JsonObject = client.post(path, body, JsonObject::class.java)

    /** Reshares (boosts) a social post under the user's account. */
    fun share(socialActivityId: String?): Completable = Completable.fromAction {
        // The Completable completes once the server answers with a success status; nothing is read
        // from the reply.
        post("v1/social/share", mapOf("socialActivityId" to socialActivityId))
    }

    /** Likes or unlikes an item; emits whether the item is now liked, and its like count. */
    fun like(item: FeedItem, liked: Boolean): Observable<Pair<Boolean, Int>> = Observable.fromCallable {
        // Sends the wanted end state rather than a toggle, so repeating the call with the same
        // liked value asks for the same state.
        val answer = post("v1/social/like", mapOf("itemId" to item.id, "socialActivityId" to item.socialActivityId, "liked" to liked))
        // Takes the server's view, which may differ from what was asked. If either field is
        // missing, get returns null and the access throws, which ends the stream with an error.
        answer.get("liked").asBoolean to answer.get("likeCount").asInt
    }

    /** Likes a comment on an item. */
    fun likeComment(itemId: String?, commentId: String?): Completable = Completable.fromAction {
        post("v1/social/likeComment", mapOf("itemId" to itemId, "commentId" to commentId))
    }

    /** The magazines the user owns or contributes to. */
    fun fetchMagazines(): Observable<List<Magazine>> = Observable.fromCallable {
        // The anonymous TypeToken subclass keeps the List element type at run time, so Gson builds
        // Magazine objects rather than maps.
        client.get<List<Magazine>>("v1/user/magazines", object : TypeToken<List<Magazine>>() {}.type)
    }

    /** Flips an item, a section or an address into a magazine, with an optional caption and the topic it is filed under. */
    fun flip(magazineTarget: String, itemId: String?, sectionId: String?, url: String?, caption: String?, topic: String? = null): Completable =
        Completable.fromAction {
            // Any of item, section, url, caption and topic may be null; null entries are left out
            // of the JSON, so the server sees only what was given.
            post(
                "v1/magazines/flip",
                mapOf(
                    "magazineTarget" to magazineTarget, "itemId" to itemId, "sectionId" to sectionId, "url" to url,
                    "caption" to caption, "topic" to topic
                )
            )
        }

    /** The user's topic boards; with [boardId], only that board. */
    fun fetchBoards(boardId: String? = null): Observable<BoardsResponse> = Observable.fromCallable {
        // Without boardId the path is plain v1/boards; with boardId "a b" it becomes
        // v1/boards?boardId=a+b.
        client.get<BoardsResponse>("v1/boards" + (boardId?.let { "?boardId=" + urlEncode(it) } ?: ""), BoardsResponse::class.java)
    }

    /** Creates a board for a topic (the board's first topics are [topicIds]). */
    fun createBoard(flipboardUrl: String?, rootTopicId: String, topicIds: List<String>): Observable<BoardsResponse> =
        Observable.fromCallable {
            // The topic ids go as a JSON array inside the body, and the answer is decoded as a
            // BoardsResponse.
            client.post<BoardsResponse>(
                "v1/boards/create",
                mapOf("url" to flipboardUrl, "rootTopicId" to rootTopicId, "topicIds" to topicIds),
                BoardsResponse::class.java
            )
        }

    /** Adds magazines to a board at the board's [version]; a stale version fails. */
    fun updateBoardAddMagazines(boardId: String?, magazineIds: List<String>, version: Int): Observable<BoardsResponse> =
        Observable.fromCallable {
            // The magazine ids and the version travel in one body, and the answer is decoded as a
            // BoardsResponse.
            client.post<BoardsResponse>(
                "v1/boards/addMagazines",
                mapOf("boardId" to boardId, "magazineIds" to magazineIds, "version" to version),
                BoardsResponse::class.java
            )
        }

    /** Adds and removes topics of a board at the board's [version]. */
    fun updateBoardSubsections(boardId: String?, add: List<String>, remove: List<String>, version: Int): Observable<BoardsResponse> =
        Observable.fromCallable {
            // Additions and removals travel in one request under one version, so a single call
            // carries both lists.
            client.post<BoardsResponse>(
                "v1/boards/subsections",
                mapOf("boardId" to boardId, "add" to add, "remove" to remove, "version" to version),
                BoardsResponse::class.java
            )
        }

    /** Pins an item to the top of a section the user owns, or unpins it. */
    fun pinItem(sectionId: String, itemId: String, pinned: Boolean): Completable = Completable.fromAction {
        // Only the server's pin changes here; Section keeps its own local pin through pinItem and
        // unpinItem.
        post("v1/items/pin", mapOf("sectionId" to sectionId, "itemId" to itemId, "pinned" to pinned))
    }

    /** Mutes or unmutes a source domain for the user. */
    fun muteSource(domain: String?, muted: Boolean): Completable = Completable.fromAction {
        post("v1/user/mute", mapOf("domain" to domain, "muted" to muted))
    }

    /** Reports a person (the author of profile [sectionId]) to the server. */
    fun reportUser(userid: String?, sectionId: String?): Completable = Completable.fromAction {
        post("v1/users/report", mapOf("userid" to userid, "sectionId" to sectionId))
    }

    /** Blocks or unblocks a person; emits whether the server now has them blocked. */
    fun blockUser(userid: String?, blocked: Boolean): Observable<Boolean> = Observable.fromCallable {
        // Emits the server's flag, not the requested one; a reply without blocked makes the access
        // throw and the stream fail.
        post("v1/users/block", mapOf("userid" to userid, "blocked" to blocked)).get("blocked").asBoolean
    }

    /** Mutes the person whose profile is [profileId]. */
    fun muteUser(profileId: String?): Completable = Completable.fromAction {
        // The profile id is sent under the key remoteId.
        post("v1/users/mute", mapOf("remoteId" to profileId))
    }

    /** Tells the server what the user thinks of an item (not interested, off topic, paywall, inappropriate). */
    fun feedback(itemId: String?, sectionId: String?, type: String): Completable = Completable.fromAction {
        // The type string is sent as given, with no check of its value in this code.
        post("v1/feedback", mapOf("itemId" to itemId, "sectionId" to sectionId, "type" to type))
    }

    /** Takes a contributor off a magazine; emits the server's answer. */
    fun removeContributor(magazineTarget: String, userid: String?): Observable<Map<String, Any?>> = Observable.fromCallable {
        // A TypeToken for Map<String, Any?> makes Gson return plain maps, lists, strings and
        // booleans, with numbers as Double.
        client.post<Map<String, Any?>>(
            "v1/magazines/removeContributor",
            mapOf("magazineTarget" to magazineTarget, "userid" to userid),
            object : TypeToken<Map<String, Any?>>() {}.type
        )
    }

    /** Accepts an invite to contribute to a magazine (blocking); a refusal comes back as an unsuccessful result. */
    fun acceptInvite(magazineTarget: String, inviteToken: String): FlapResult = try {
        // The answer body is ignored; reaching the next line means the server gave a success
        // status and parseable JSON.
        post("v1/magazines/acceptInvite", mapOf("magazineTarget" to magazineTarget, "inviteToken" to inviteToken))
        FlapResult(true)
    } catch (e: IOException) {
        // Only IOException is caught. It covers network failures and non-success statuses, whose
        // message is the server's message or "HTTP <code>". Other exceptions, such as a JSON
        // syntax error, reach the caller.
        FlapResult(false, e.message)
    }

    /** Stories related to a section, as the server's JSON array of items (groups of stories). */
    fun getRelatedStories(remoteId: String): Observable<ResponseBody> = Observable.fromCallable {
        // Parsing into a JsonArray fails the stream if the answer is not an array; serializing it
        // again gives compact JSON of the same content.
        val items: JsonArray = client.get("v1/content/related?remoteId=" + urlEncode(remoteId), JsonArray::class.java)
        // The body is backed by an in-memory buffer and is labelled application/json.
        gson.toJson(items).toResponseBody("application/json".toMediaType())
    }
}
