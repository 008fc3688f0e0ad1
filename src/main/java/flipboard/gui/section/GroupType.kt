/*
 * Each property is a getter, so every read looks the name up again through FlipboardManager, and
 * nothing is cached here.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

/** The server's page templates that the app picks by name; a name the config lacks gets a one-item page. */
object GroupType {
    private fun named(name: String): SectionPageTemplate =
        FlipboardManager.instance().findSectionTemplate(name) ?: PageTemplate.SINGLE_ITEM

    val fullPage get() = named("fullPage")
    val numberedTablet get() = named("numberedTablet")
    val numberedLargeTablet get() = named("numberedLargeTablet")
    val equalStack get() = named("equalStack")
    val threeUpCover get() = named("threeUpCover")
    val fourUpGrid get() = named("fourUpGrid")
    /**
     * The uppercase properties read names that differ from the property's own name; for example,
     * VIDEO reads "videoFull".
     */
    val VIDEO get() = named("videoFull")
    val PROMOTED_STORYBOARD get() = named("promotedStoryboard")
    val HOME_CAROUSEL get() = named("homeCarousel")
}
