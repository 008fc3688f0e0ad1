/*
 * Holds one shared one-item template, reachable from Java as a static field.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/** Templates the app builds itself, for pages that don't come from the server's layouts. */
object PageTemplate {
    @JvmField
    val SINGLE_ITEM: SectionPageTemplate = SectionPageTemplate.singleItem("singleItem")
}
