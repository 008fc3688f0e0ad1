/*
 * Holds one explore group: its title, group id and drawer items.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

data class ExploreViewItem(
        val title: String,
        val groupId: String,
        val itemList: List<ContentDrawerListItem>
)
