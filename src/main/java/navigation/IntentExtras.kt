/*
 * Writes and reads a section, a feed item and navFrom as string extras of an intent, under fixed
 * keys. A section is looked up again by id among the current user's sections. A feed item is first
 * searched for by id in that section's items, nested ones included, and otherwise parsed from the
 * JSON saved with it.
 */
package navigation

import android.content.Intent
import com.google.gson.Gson
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The section, feed item and navFrom an intent carries to a screen. The section goes by its id (the user's
 * sections hold it); the item by its id, found again in that section, with its JSON for an item not there.
 */
object IntentExtras {
    private const val EXTRA_SECTION_ID = "extra_section_id"
    private const val EXTRA_ITEM_ID = "extra_item_id"
    private const val EXTRA_ITEM_JSON = "extra_item_json"
    private const val EXTRA_NAV_FROM = "extra_nav_from"
    private val gson = Gson()

    fun putSection(intent: Intent, section: Section) {
        intent.putExtra(EXTRA_SECTION_ID, section.remoteId)
    }

    fun putFeedItem(intent: Intent, item: FeedItem) {
        intent.putExtra(EXTRA_ITEM_ID, item.id)
        // If serialising fails, the JSON extra is null and the id is the only way back to the
        // item.
        intent.putExtra(EXTRA_ITEM_JSON, runCatching { gson.toJson(item) }.getOrNull())
    }

    fun putNavFrom(intent: Intent, navFrom: String) {
        intent.putExtra(EXTRA_NAV_FROM, navFrom)
    }

    fun getSection(intent: Intent): Section? {
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: return null
        // Null when the manager or the user is missing; otherwise whatever getSection returns.
        return FlipboardManager.instance?.user?.getSection(sectionId)
    }

    fun getFeedItem(intent: Intent): FeedItem? {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        if (itemId != null) {
            // A match in the section is preferred over the JSON, so the reader gets the section's
            // own object.
            getSection(intent)?.items?.let { findItem(it, itemId) }?.let { return it }
        }
        val json = intent.getStringExtra(EXTRA_ITEM_JSON) ?: return null
        // Malformed JSON gives null rather than an exception.
        return runCatching { gson.fromJson(json, FeedItem::class.java) }.getOrNull()
    }

    fun getNavFrom(intent: Intent): String? = intent.getStringExtra(EXTRA_NAV_FROM)

    private fun findItem(items: List<FeedItem>, itemId: String): FeedItem? {
        for (item in items) {
            if (item.id == itemId) return item
            // Depth first: an item's children are searched before its next sibling.
            item.items?.let { findItem(it, itemId) }?.let { return it }
        }
        return null
    }
}
