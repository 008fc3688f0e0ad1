/*
 * Decides whether a section is one the app builds itself, either by its feed type or by matching
 * the user's home section id.
 */
package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Rules about what the user may do with a section. */
object SectionPolicies {
    /** Feeds the app builds for the user itself; they have no section options. */
    private val SPECIAL_FEED_TYPES = setOf("home", "notifications", "activity", "explore", "search")

    /** The user's home feed, and the feeds the app builds for the user (notifications, explore, search...). */
    @JvmStatic
    fun isSpecialSection(section: Section): Boolean {
        // With no manager or no user, the id is null and only the feed type decides; a "search"
        // feed, for example, is special either way.
        val homeSectionId = FlipboardManager.instance?.getUser()?.getHomeSectionId()
        return section.getFeedType() in SPECIAL_FEED_TYPES ||
            (homeSectionId != null && homeSectionId == section.getRemoteId())
    }
}
