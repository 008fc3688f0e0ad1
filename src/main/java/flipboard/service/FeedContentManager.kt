/*
 * Checks an item against the current user's hidden items and, when asked, muted sources.
 */
package flipboard.service

import flipboard.model.FeedItem

/** Decides which items stay out of the user's feeds. */
class FeedContentManager(private val manager: FlipboardManager) {
    /** True for an item the user hid; with [checkSource], also for an item of a source the user muted. */
    fun shouldHideItem(item: FeedItem, checkSource: Boolean): Boolean {
        val user = manager.user
        // The muted check runs only when checkSource is true and the item is not already hidden.
        return user.isHidden(item) || (checkSource && user.isMuted(item))
    }
}
