/*
 * Talks to the commentary endpoints through FlapClient, always on the IO dispatcher, and turns the
 * JSON replies into Commentary and CommentThread models. Reads go through loadThreads or
 * loadPeople, and writes go through change or addComment. All of these report exceptions to
 * errorReporter and return a failed result instead of throwing; searchUsers is the one call that
 * does not catch. Each load calls getMutedAuthorsFunction again, so a new mute takes effect on the
 * next load. Converting a comment that carries a liked flag also stores that flag in
 * activityRepository.
 */
package app.commentary

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.data.FlapResult
import flipboard.service.FlapClient
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mentions.AuthorMention
import utils.ErrorReporter
import java.net.URLEncoder

/**
 * The commentary of items on the server: their comment threads page by page, and the changes to them (add,
 * delete, report, block), and who liked or flipped an item. Comments of muted authors
 * ([getMutedAuthorsFunction]) are left out, with the replies to them. The likes of the comments it loads go to
 * [activityRepository].
 */
class CommentaryLoader(
    private val flapClient: FlapClient,
    private val activityRepository: ActivityRepository,
    private val getMutedAuthorsFunction: () -> List<String>,
    private val getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent,
    private val errorReporter: ErrorReporter,
) {
    // ---- what the server sends ----
    private class ImageJson(val url: String?)
    /**
     * All of the JSON fields are nullable; the converters below drop or default whatever is
     * missing.
     */
    private class LinkJson(val id: String?)
    private class CommentJson(
        val id: String?, val text: String?, val userId: String?, val service: String?, val type: String?,
        val authorDisplayName: String?, val authorUsername: String?, val authorImage: ImageJson?,
        val dateCreated: Long?, val canDelete: Boolean?, val liked: Boolean?,
        val sectionLinks: List<LinkJson>?, val children: List<CommentJson>?,
    )
    private class ThreadJson(val id: String?, val pageKey: String?, val total: Int?, val comments: List<CommentJson>?)
    private class ThreadsResponse(val success: Boolean, val message: String?, val threads: List<ThreadJson>?)
    private class AddResponse(val success: Boolean, val message: String?, val code: String?, val comment: CommentJson?)
    private class PeopleResponse(val success: Boolean, val message: String?, val items: List<CommentJson>?)
    private class UserJson(val username: String?)
    private class UsersResponse(val success: Boolean, val users: List<UserJson>?)

    /** The first page of each comment thread of the item. */
    suspend fun loadComments(socialId: String): Pair<List<CommentThread>, CommentLoadState> =
        loadThreads("v1/commentary/comments?socialId=" + encode(socialId))

    /** The page of [threadId] from [pageKey] on (the first page without one). */
    suspend fun loadReplies(threadId: String, pageKey: String?, socialId: String): Pair<List<CommentThread>, CommentLoadState> =
        loadThreads(
            "v1/commentary/replies?socialId=" + encode(socialId) + "&threadId=" + encode(threadId) +
                (pageKey?.let { "&pageKey=" + encode(it) } ?: "")
        )

    /**
     * Posts [text] into the thread [threadId], as a reply to the comment [parentId] when given. On success the
     * new comment comes with [FetchResult.Loading]; the server may refuse a hurtful text (unless
     * [forceCommentUpload]) or a user whose email is not verified.
     */
    suspend fun addComment(
        text: String,
        mentions: List<AuthorMention>,
        threadId: String,
        parentId: String?,
        item: CommentItem,
        forceCommentUpload: Boolean,
    ): Pair<Commentary?, FetchResult> = withContext(Dispatchers.IO) {
        try {
            // parentId stays in the body as null for a top-level comment, and mentions are sent as
            // names only.
            val body = mapOf(
                "socialId" to item.socialId,
                "threadId" to threadId,
                "parentId" to parentId,
                "text" to text,
                "mentions" to mentions.map { it.name },
                "force" to forceCommentUpload,
            )
            val response: AddResponse = flapClient.post("v1/commentary/comments", body, AddResponse::class.java)
            val comment = response.comment
            when {
                // The new comment gets the thread and parent ids the caller gave, because
                // toCommentary does not set them.
                response.success && comment != null -> {
                    val added = toCommentary(comment)
                    added.threadId = threadId
                    added.parentId = parentId
                    Pair(added, FetchResult.Loading)
                }
                // A success without a comment in the reply still counts as success, but with
                // nothing to insert.
                response.success -> Pair(null, FetchResult.Loading)
                // Only these two codes get their own reasons; any other code, or none, gives
                // OTHER.
                response.code == "toxic_comment" -> Pair(null, FetchResult.Failure(FailureReason.TOXIC_COMMENT_WARNING))
                response.code == "unverified_user" -> Pair(null, FetchResult.Failure(FailureReason.UNVERIFIED_USER))
                else -> Pair(null, FetchResult.Failure(FailureReason.OTHER))
            }
        } catch (e: Exception) {
            errorReporter.report(e, "adding a comment to ${item.socialId}")
            Pair(null, FetchResult.Failure(FailureReason.OTHER))
        }
    }

    suspend fun deleteComment(threadId: String, commentId: String): FlapResult =
        change("v1/commentary/delete", mapOf("threadId" to threadId, "commentId" to commentId))

    suspend fun reportComment(item: CommentItem, comment: Commentary): FlapResult {
        val result = change(
            "v1/commentary/report",
            mapOf("socialId" to item.socialId, "commentId" to comment.id, "userId" to comment.userId),
        )
        // The flag usage event is sent only after the server accepts the report.
        if (result.success) {
            getCommonItemUsageEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.flag, item.sectionId, item.itemId)
                .set(UsageEvent.CommonEventData.target_id, comment.id)
                .submit()
        }
        return result
    }

    suspend fun blockUser(userId: String, socialId: String): FlapResult =
        change("v1/commentary/block", mapOf("userId" to userId, "socialId" to socialId))

    /** Mutes the author on the server too, so their comments stay hidden on the user's other devices. */
    suspend fun muteAuthor(service: String, userId: String): FlapResult =
        change("v1/commentary/mute", mapOf("service" to service, "userId" to userId))

    /** The people who liked the item, as commentary of type "like". */
    suspend fun loadLikes(itemId: String): Pair<List<Commentary>, CommentLoadState> =
        loadPeople("v1/commentary/likes?itemId=" + encode(itemId))

    /** The flips of the item into magazines: who flipped it, with their caption. */
    suspend fun loadFlips(socialId: String): Pair<List<Commentary>, CommentLoadState> =
        loadPeople("v1/commentary/flips?socialId=" + encode(socialId))

    /** The users whose name starts with [prefix], to mention. */
    suspend fun searchUsers(prefix: String): List<AuthorMention> = withContext(Dispatchers.IO) {
        // Exceptions here are not caught and reach the caller. Users without a username are
        // dropped.
        val response: UsersResponse = flapClient.get("v1/commentary/users?prefix=" + encode(prefix), UsersResponse::class.java)
        response.users.orEmpty().mapNotNull { it.username }.map { AuthorMention(it) }
    }

    private suspend fun loadThreads(path: String): Pair<List<CommentThread>, CommentLoadState> = withContext(Dispatchers.IO) {
        try {
            val response: ThreadsResponse = flapClient.get(path, ThreadsResponse::class.java)
            // A refusal and an exception both give an empty list with a failed Loaded state, while
            // a success gives the Empty state even when threads come back.
            if (!response.success) {
                Pair(emptyList(), CommentLoadState.Loaded(FlapResult(false, response.message)))
            } else {
                // Threads without an id are dropped by toThread.
                Pair(response.threads.orEmpty().mapNotNull { toThread(it) }, CommentLoadState.Empty)
            }
        } catch (e: Exception) {
            errorReporter.report(e, "loading comments: $path")
            Pair(emptyList(), CommentLoadState.Loaded(FlapResult(false, e.message)))
        }
    }

    private suspend fun loadPeople(path: String): Pair<List<Commentary>, CommentLoadState> = withContext(Dispatchers.IO) {
        try {
            val response: PeopleResponse = flapClient.get(path, PeopleResponse::class.java)
            if (!response.success) {
                Pair(emptyList(), CommentLoadState.Loaded(FlapResult(false, response.message)))
            } else {
                // Likes and flips are filtered by the author's userId only, with no ancestors to
                // check.
                val muted = getMutedAuthorsFunction()
                Pair(response.items.orEmpty().map { toCommentary(it) }.filter { it.userId !in muted }, CommentLoadState.Empty)
            }
        } catch (e: Exception) {
            errorReporter.report(e, "loading $path")
            Pair(emptyList(), CommentLoadState.Loaded(FlapResult(false, e.message)))
        }
    }

    private suspend fun change(path: String, body: Map<String, Any?>): FlapResult = withContext(Dispatchers.IO) {
        try {
            flapClient.post<FlapResult>(path, body, FlapResult::class.java)
        } catch (e: Exception) {
            errorReporter.report(e, "posting $path")
            FlapResult(false, e.message)
        }
    }

    private fun toThread(json: ThreadJson): CommentThread? {
        val threadId = json.id ?: return null
        // The nested comments are converted first, then flattenThread is applied with the thread
        // id.
        val all = json.comments.orEmpty().map { toCommentary(it) }.flattenThread(threadId)
        val muted = getMutedAuthorsFunction()
        // A comment is hidden when its author is muted or when the author of any of its ancestors
        // is, so replies under a muted comment are hidden too.
        val shown = all.filter { comment -> comment.userId !in muted && comment.ancestors.none { it.userId in muted } }
        // totalCommentsCount subtracts the hidden comments from the server's total, falls back to
        // the loaded count when there is no total, and never drops below the shown count. For
        // example, with a total of 10, 6 loaded and 2 hidden, the result is 10 - 2 = 8; with no
        // total, it is 6 - 2 = 4, the shown count.
        return CommentThread(
            id = threadId,
            pageKey = json.pageKey,
            thread = shown,
            totalCommentsCount = ((json.total ?: all.size) - (all.size - shown.size)).coerceAtLeast(shown.size),
            loadedChildCommentsCounts = shown.countChildrenByParentId(),
        )
    }

    private fun toCommentary(json: CommentJson): Commentary {
        val id = json.id ?: ""
        // Only comments that carry a liked flag update the repository; children convert through
        // the recursive call below, so their flags are stored too.
        json.liked?.let { activityRepository.remember(id, it) }
        // A missing service falls back to a fixed default name, and links without an id and images
        // without a URL are dropped.
        return Commentary(
            id, json.text, json.userId, json.service ?: "flipboard", json.type, json.authorDisplayName,
            json.authorUsername, json.authorImage?.url?.let { ValidImage(it) }, json.dateCreated, json.canDelete,
            json.sectionLinks?.mapNotNull { link -> link.id?.let { ValidSectionLink(it) } },
            json.children?.map { toCommentary(it) },
        )
    }

    /**
     * Every query value is URL-encoded as UTF-8, so ids containing "&" or spaces keep the query
     * intact.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
