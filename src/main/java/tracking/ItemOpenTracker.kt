/*
 * Builds and submits one item_open usage event per call. The event is tagged with the section's
 * remote id, the item's type and id, and its position in the list.
 */
package tracking

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Records that the user opened an item. */
object ItemOpenTracker {
    /** Records the opening of [item] of [section]; [positionInList] is where it was listed (0 when not known). */
    @JvmStatic
    fun trackOpen(section: Section, item: FeedItem, positionInList: Int) {
        UsageEvent.create(UsageEvent.EventAction.item_open, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.item_type, item.type)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set("position", positionInList)
            .submit()
    }
}
