/*
 * Defines the two row holders for the explore tab: one wraps a presenter's view and keeps the
 * presenter, the other finds its ListView by id when it is built.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

sealed class ExploreTabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    class PresenterViewHolder(val presenter: ExploreTabPresenter) : ExploreTabViewHolder(presenter.view)

    class ListViewHolder(itemView: View) : ExploreTabViewHolder(itemView) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
    }
}
