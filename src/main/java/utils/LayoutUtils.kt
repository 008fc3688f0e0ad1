package utils

import flipboard.model.FeedItem

/** Helpers for laying out items on pages. */
object LayoutUtils {
    /** The items a page can show: those of a known kind that can be told apart by an id or their address. */
    @JvmStatic
    fun filterValidItems(items: List<FeedItem?>): List<FeedItem> = items.filterNotNull().filter { item ->
        !item.type.isNullOrEmpty() && (!item.id.isNullOrEmpty() || !item.sourceURL.isNullOrEmpty())
    }
}
