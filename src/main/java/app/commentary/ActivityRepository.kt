/*
 * Keeps, in memory and keyed by social id, whether the user likes each comment. The loader fills
 * it, and setLiked changes it optimistically. setLiked writes the new flag first, then posts it on
 * the IO dispatcher, and puts the old flag back when the result fails. Readers of isLiked
 * therefore see the change at once.
 */
package app.commentary

import com.flipboard.networking.flap.data.FlapResult
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Whether the user likes each comment: learnt from the comments loaded, and changed through the server. A
 * comment not seen yet counts as not liked.
 */
class ActivityRepository(
    private val flapClient: FlapClient,
    private val flipboardManager: FlipboardManager,
) {
    /**
     * A concurrent map, because the loader writes to it from the IO dispatcher while the UI reads
     * from it; a missing key reads as not liked.
     */
    private val liked = ConcurrentHashMap<String, Boolean>()

    fun isLiked(socialId: String): Boolean = liked[socialId] == true

    /** What the server said of a loaded comment. */
    internal fun remember(socialId: String, isLiked: Boolean) {
        liked[socialId] = isLiked
    }

    /** Likes or unlikes the comment; when the server refuses, the comment keeps its former state. */
    suspend fun setLiked(socialId: String, isLiked: Boolean): FlapResult {
        // before is null when the comment was never seen, so a failed post removes the entry
        // instead of storing false.
        val before = liked[socialId]
        liked[socialId] = isLiked
        val result = withContext(Dispatchers.IO) {
            try {
                flapClient.post<FlapResult>(
                    "v1/commentary/like",
                    mapOf("commentId" to socialId, "liked" to isLiked, "userId" to flipboardManager.user.uid),
                    FlapResult::class.java,
                )
            } catch (e: Exception) {
                // Any exception from the post becomes a failed result carrying its message, which
                // triggers the rollback below instead of reaching the caller.
                FlapResult(false, e.message)
            }
        }
        if (!result.success) {
            if (before == null) liked.remove(socialId) else liked[socialId] = before
        }
        return result
    }
}
