/*
 * Maps a like-subtype item to the item it refers to; any other item gives null.
 */
package flipboard.service

import flipboard.model.FeedItem

/** A "like" activity on a profile stands for the item that was liked. */
object LikeResolver {
    @JvmStatic
    fun resolve(item: FeedItem): FeedItem? = if (item.isLikeSubtype) item.refersTo else null
}
