/*
 * The pagebox may be null; each implementation here accepts that.
 */
package flipboard.gui.section.item

import flipboard.model.SidebarGroup

/** An item view that shows a pagebox: the page hands it the pagebox of its group. */
interface PageboxItemView {
    fun setPagebox(pagebox: SidebarGroup?)
}
