/*
 * Exposes server calls as cold Observables over one FlapClient. Each method wraps a blocking get
 * or post in Observable.fromCallable, so nothing is sent until subscription, and every new
 * subscription sends the request again. The outer class holds board lookup and magazine calls, the
 * inner Api holds board sources, guides and contributors, and the inner UserService holds account
 * mail; both inner classes use the outer client and helpers. Each stream emits one decoded answer
 * and completes, or fails with the client's IOException.
 */
package flipboard.service

import bagboard.BagBoardSourcesResponse
import com.google.gson.reflect.TypeToken
import flipboard.model.BoardsResponse
import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.model.flapresponse.InviteResponse
import flipboard.model.flapresponse.MagazineInfoResponse
import io.reactivex.rxjava3.core.Observable
import java.net.URLEncoder

/**
 * The server's calls as streams: each call is made (blocking, through [client]) when the stream is subscribed
 * to, so the caller picks the thread with `subscribeOn`. Errors (and the server's error messages) end the stream.
 */
class NetworkService(private val client: FlapClient) {
    /**
     * Created with the service, so getApi always returns the same Api.
     */
    private val api = Api()
    private val userService = UserService()

    fun getApi(): Api = api

    fun getUserService(): UserService = userService

    /** The board behind [section] (a topic board or a bag board): its description, sources and version. */
    fun getBoards(section: Section): Observable<BoardsResponse> = call {
        // A board id takes precedence; without one the section's remote id is sent, so remote id
        // "a b" gives remoteId=a+b.
        val query = section.getBoardId()?.let { "boardId=" + urlEncode(it) } ?: ("remoteId=" + urlEncode(section.getRemoteId()))
        client.get<BoardsResponse>("v1/boards/board?$query", BoardsResponse::class.java)
    }

    inner class Api {
        /** Adds a source to a board; [version] is the board's version the edit is based on. */
        fun addSourceToBoard(boardId: String?, sourceRemoteId: String, version: Int): Observable<BoardsResponse> =
            editBoard("v1/boards/addSource", boardId, sourceRemoteId, version)

        fun removeSourceFromBoard(boardId: String?, sourceRemoteId: String, version: Int): Observable<BoardsResponse> =
            editBoard("v1/boards/removeSource", boardId, sourceRemoteId, version)

        /**
         * Adding and removing share the body shape and differ only in path; the answer is decoded
         * as a BoardsResponse.
         */
        private fun editBoard(path: String, boardId: String?, sourceRemoteId: String, version: Int): Observable<BoardsResponse> = call {
            val body = mapOf("boardId" to boardId, "sourceRemoteId" to sourceRemoteId, "version" to version)
            client.post<BoardsResponse>(path, body, BoardsResponse::class.java)
        }

        /** The sources the server suggests adding to a bag board. */
        fun suggestedSources(): Observable<BagBoardSourcesResponse> = call {
            client.get<BagBoardSourcesResponse>("v1/boards/suggestedSources", BagBoardSourcesResponse::class.java)
        }

        /** Sections and sources whose title matches [query]. */
        fun searchSources(query: String): Observable<BagBoardSourcesResponse> = call {
            // The query is form-encoded, so "tech news" goes as q=tech+news.
            client.get<BagBoardSourcesResponse>("v1/search/sources?q=" + urlEncode(query), BagBoardSourcesResponse::class.java)
        }

        /** The content guide of a board: its sections in groups. */
        fun getContentGuide(remoteId: String): Observable<ContentGuideResponse> = call {
            client.get<ContentGuideResponse>("v1/boards/contentGuide?remoteId=" + urlEncode(remoteId), ContentGuideResponse::class.java)
        }

        /** The owner and contributors of a magazine. */
        fun magazineContributors(remoteId: String): Observable<ContributorsResponse> = call {
            client.get<ContributorsResponse>("v1/magazines/contributors?remoteId=" + urlEncode(remoteId), ContributorsResponse::class.java)
        }

        /** A new invitation link to contribute to a magazine. */
        fun inviteContributors(remoteId: String, navFrom: String): Observable<InviteResponse> = call {
            // navFrom is sent to the server under the key from.
            client.post<InviteResponse>("v1/magazines/invite", mapOf("remoteId" to remoteId, "from" to navFrom), InviteResponse::class.java)
        }
    }

    /** A magazine as its info screen shows it, and what the user may do with it. */
    fun magazineInfo(remoteId: String): Observable<MagazineInfoResponse> = call {
        client.get<MagazineInfoResponse>("v1/magazines/info?remoteId=" + urlEncode(remoteId), MagazineInfoResponse::class.java)
    }

    /** Turns the user's notifications about a magazine on or off. */
    fun setMagazineNotifications(remoteId: String, enabled: Boolean): Observable<MagazineInfoResponse> = call {
        client.post<MagazineInfoResponse>("v1/magazines/notifications", mapOf("remoteId" to remoteId, "enabled" to enabled), MagazineInfoResponse::class.java)
    }

    /** Takes a contributor off a magazine (its owner's call). */
    fun removeMagazineContributor(remoteId: String, contributorId: String?): Observable<MagazineInfoResponse> = call {
        client.post<MagazineInfoResponse>("v1/magazines/contributors/remove", mapOf("remoteId" to remoteId, "contributorId" to contributorId), MagazineInfoResponse::class.java)
    }

    /** The user stops contributing to a magazine. */
    fun leaveMagazine(remoteId: String): Observable<MagazineInfoResponse> = call {
        client.post<MagazineInfoResponse>("v1/magazines/leave", mapOf("remoteId" to remoteId), MagazineInfoResponse::class.java)
    }

    /** The owner changes a magazine's title and description. */
    fun updateMagazine(remoteId: String, title: String, description: String): Observable<MagazineInfoResponse> = call {
        client.post<MagazineInfoResponse>("v1/magazines/update", mapOf("remoteId" to remoteId, "title" to title, "description" to description), MagazineInfoResponse::class.java)
    }

    inner class UserService {
        /** Asks the server to send a confirmation mail to [email] (which becomes the account's address). */
        fun confirmEmail(email: String): Observable<FlapObjectResult<String>> = call {
            // The TypeToken keeps FlapObjectResult's String type argument, which a plain class
            // literal would lose.
            client.post<FlapObjectResult<String>>("v1/users/confirmEmail", mapOf("email" to email), object : TypeToken<FlapObjectResult<String>>() {}.type)
        }
    }

    /**
     * fromCallable makes each stream cold and delivers a thrown exception as onError. A null
     * result, as from an empty success body, also ends in an error instead of an emission.
     */
    private fun <T : Any> call(request: () -> T): Observable<T> = Observable.fromCallable(request)

    /**
     * Form encoding in UTF-8, used for query values.
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
