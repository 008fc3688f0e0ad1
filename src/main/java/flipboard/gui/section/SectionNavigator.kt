/*
 * Turns a destination into a SectionLauncher and starts it from the activity, passing on the
 * current section's id and the navigation source. Item destinations are the only kind; for these
 * the item id is also passed when the tap came from a page layout.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/** Opens destinations reached from a section's pages. */
class SectionNavigator(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) {
    fun open(destination: Destinations) {
        when (destination) {
            is Destinations.Item -> {
                val item = destination.item
                // A storyboard that names its section opens that section; otherwise its own items make the section.
                val link = item.section?.toValidSectionLink()
                val launcher = if (link != null) {
                    SectionLauncher.fromSectionLink(link, null, section)
                } else {
                    // A null title or item list becomes empty instead of failing.
                    SectionLauncher.fromSidebar(item.id, "storyboard", item.strippedTitle.orEmpty(), null, item.items.orEmpty())
                }
                launcher.startSection(activity, navFrom, section.sectionId, if (destination.fromLayout) item.id else null)
            }
        }
    }
}
