/*
 * Checks an item's source URL for a "section:" prefix; when an id follows the prefix, it opens
 * that section, reporting the current section and item as where it came from. Other items go back
 * to the caller.
 */
package routing

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.Section
import items.ValidItem

/** Opens items whose address leads into the app itself: "section:<id>" opens that section. */
object ItemRouter {
    private const val SECTION_LINK = "section:"

    /** Opens [item] its own way and returns true, or returns false for the usual routing to open it. */
    @JvmStatic
    fun route(
        activity: FlipboardActivity,
        section: Section,
        item: ValidItem<FeedItem>,
        navFrom: String,
        positionInRoundUpCarousel: Int,
        isItemPromoted: Boolean,
    ): Boolean {
        val url = item.legacyItem().sourceURL ?: return false
        // A bare "section:" with no id is left to the usual routing.
        if (!url.startsWith(SECTION_LINK) || url.length == SECTION_LINK.length) return false
        SectionLauncher.fromSectionId(url.removePrefix(SECTION_LINK))
            .startSection(activity, navFrom, section.sectionId, item.id())
        return true
    }
}
