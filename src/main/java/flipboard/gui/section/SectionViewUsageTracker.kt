/*
 * Keeps two insertion-ordered sets of item keys, one for shown items and one for viewed items.
 * Every call that adds new keys becomes one usage event carrying how many keys were new. Both sets
 * are read and written only under this instance's monitor. Events are submitted after the lock is
 * released.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Records which items of a section the user was shown (laid out on a page that came into view) and which of them
 * count as viewed. Each item is counted once; each call that adds items submits a usage event with how many.
 * Safe to call from any thread.
 */
class SectionViewUsageTracker {
    private val shownItems = LinkedHashSet<String>()
    private val viewedItems = LinkedHashSet<String>()

    /** Records [items] of [section] as shown, laid out as [displayStyle] (e.g. "layout"). */
    fun trackItems(items: List<FeedItem>, section: Section, displayStyle: String) {
        // count sees the result of add, so a key already present is skipped, whether it came from
        // an earlier call or earlier in the same list: keys [a, b, a] with a seen before give 1.
        val added = synchronized(this) { items.mapNotNull { key(it) }.count { shownItems.add(it) } }
        if (added > 0) {
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                .set(UsageEvent.CommonEventData.display_style, displayStyle)
                .set(UsageEvent.CommonEventData.type, "items_shown")
                .set(UsageEvent.CommonEventData.number_items, added)
                .submit()
        }
    }

    /** Records [items] as viewed. */
    fun trackViewedItems(items: List<FeedItem>) {
        val added = synchronized(this) { items.mapNotNull { key(it) }.count { viewedItems.add(it) } }
        if (added > 0) {
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, "items_viewed")
                .set(UsageEvent.CommonEventData.number_items, added)
                .submit()
        }
    }

    /** The ids of the items shown so far, in the order they were first shown. */
    @Synchronized
    fun getShownItemIds(): List<String> = shownItems.toList()

    /** The ids of the items viewed so far, in the order they were first viewed. */
    @Synchronized
    fun getViewedItemIds(): List<String> = viewedItems.toList()

    /**
     * A non-empty id wins, then a non-empty source URL; an item with neither gives null, is
     * dropped by mapNotNull and is never counted.
     */
    private fun key(item: FeedItem): String? = item.id?.takeIf { it.isNotEmpty() } ?: item.sourceURL?.takeIf { it.isNotEmpty() }
}
