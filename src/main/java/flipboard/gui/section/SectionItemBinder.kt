/*
 * Lets section code bind any item view in the same way, whatever its layout.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view that shows one item of a section: it is bound to the item and can be drawn over a dark background.
 */
interface SectionItemBinder {
    fun bind(section: Section, item: FeedItem)

    fun setInverted(inverted: Boolean)
}
