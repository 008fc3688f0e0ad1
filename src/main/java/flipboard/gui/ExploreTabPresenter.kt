package flipboard.gui

import android.view.View
import flipboard.model.ContentDrawerListItem

/** A view that shows one explore group by itself (rather than as a list of rows). */
interface ExploreTabPresenter {
    val view: View

    /** Shows the group [groupId] with its rows [items]. */
    fun bind(groupId: String?, items: List<ContentDrawerListItem>?)
}
