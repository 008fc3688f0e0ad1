package app.commentary

import flipboard.model.FeedItem

/**
 * The item whose commentary the screen shows: where it is ([sectionId], [itemId]), the key of its commentary on
 * the server ([socialId], also the id of its main comment thread), what the header shows, and whether comments
 * may be written.
 */
data class CommentItem(
    val sectionId: String,
    val itemId: String,
    val navFrom: String,
    val socialId: String,
    val service: String,
    val itemUrl: String,
    val isCommentThread: Boolean,
    val allowCommenting: Boolean,
    val originalItem: FeedItem,
    val contextItem: ContextItem,
    val flipAttribution: Attribution?,
    val caption: Caption?,
    /** Where the item comes from (its site); the likes list names its avatars with it. */
    val source: String?,
    /** Items that take no commentary (ads, section tiles): the screen shows only the item. */
    val showOnlyOriginalItem: Boolean,
) {
    /** The thread a draft comment belongs to: the item's main thread. */
    val threadId: String
        get() = socialId

    /** The text the item is shown with (a note's text, a flip's caption): what "copy" copies from the header. */
    data class Caption(val text: String?)
}
