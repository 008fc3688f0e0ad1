/*
 * Loads an item's like count and the user's liked flag from the server at most once per live item,
 * then applies them to the item on the main thread. fetchLikes is the blocking request.
 * ItemLikes.refresh removes duplicate requests, runs the fetch on an IO thread, and on failure
 * forgets the item so that a later refresh retries.
 */
package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.schedulers.Schedulers
import utils.ErrorReporter
import java.net.URLEncoder
import java.util.Collections
import java.util.WeakHashMap

/** An item's likes as the server answers: how many, and whether the signed-in user is among them. */
class LikeState(val itemId: String?, val likeCount: Int, val liked: Boolean)

/** The server's like state of the item [itemId]. Blocks; call it off the main thread. */
fun FlapClient.fetchLikes(itemId: String): LikeState =
    get("v1/social/likes?itemId=" + URLEncoder.encode(itemId, "UTF-8"), LikeState::class.java)

/**
 * Likes of items: the server keeps them (a like or unlike is [FlapApi.like]); an item's commentary takes the
 * server's state on the main thread and then tells the item's observers (its action bars).
 */
object ItemLikes {
    /**
     * Weak keys let items drop out once nothing else holds them; membership follows FeedItem's
     * equals and hashCode.
     */
    private val fetched = Collections.newSetFromMap(WeakHashMap<FeedItem, Boolean>())

    /** Fetches the item's like state from the server, once per item, off the main thread. */
    @JvmStatic
    fun refresh(item: FeedItem) {
        val itemId = item.id ?: return
        synchronized(fetched) {
            // add returns false while the item is fetched or in flight, so concurrent refreshes of
            // one item send one request.
            if (!fetched.add(item)) return
        }
        Schedulers.io().scheduleDirect {
            try {
                val state = FlipboardManager.instance.flapClient.fetchLikes(itemId)
                // The item and its observers are changed only on the main thread.
                FlipboardManager.instance.runOnUiThread {
                    item.commentary.setLikes(state.likeCount, state.liked)
                    item.notifyCommentaryChanged()
                }
            } catch (e: Exception) {
                // A later refresh tries again.
                synchronized(fetched) { fetched.remove(item) }
                ErrorReporter.report(e, "fetching the likes of $itemId")
            }
        }
    }
}
