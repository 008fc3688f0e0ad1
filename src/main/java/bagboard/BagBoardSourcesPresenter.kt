/*
 * Builds a vertical page with a title above a list, fills the list at once with only the search
 * row, then asks the server for suggested sources and rebuilds the list when they arrive. Each
 * rebuild asks isSourceAdded of every source, marks the added ones with a check and a note, and
 * passes taps on the rest to onSourcesPicked as a one-item list.
 */
package bagboard

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.section.ActionListItem
import flipboard.gui.section.ActionRow
import flipboard.gui.section.SectionItemAdapter
import flipboard.gui.section.SectionListItem
import flipboard.gui.section.ServiceCardItem
import flipboard.service.FlipboardManager
import rxhelpers.subscribeOnIoObserveOnMain
import rxsupport.EmptyObserver

/**
 * The page that adds sources to a bag board: a row that opens the source search, then the sources the server
 * suggests. A tap on a source not yet in the board hands it to [onSourcesPicked]; the ones [isSourceAdded] says
 * are in the board already are marked and do nothing.
 */
class BagBoardSourcesPresenter(
    private val activity: BaseActivity,
    private val onSourcesPicked: (List<BagBoardSource>) -> Unit,
    private val isSourceAdded: BagBoardSource.() -> Boolean,
    private val onSearchClicked: () -> Unit,
) {
    /**
     * One adapter serves the whole page; each showSources call replaces its items.
     */
    private val adapter = SectionItemAdapter()
    private val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // The same spacing pads the title on its top and sides, and half of it pads the bottom, so
        // the list sits closer to the title.
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        addView(TextView(activity).apply {
            setText(R.string.add_sources_row_title)
            setPadding(padding, padding, padding, padding / 2)
            setTextAppearance(R.style.SheetTitleText)
        })
        // Zero height with weight 1 makes the list take all the height left under the title.
        addView(RecyclerView(activity).apply {
            id = R.id.bag_board_sources_list
            layoutManager = LinearLayoutManager(activity)
            adapter = this@BagBoardSourcesPresenter.adapter
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        // The search row is shown before the request starts, so the page is not blank while the
        // request is waiting.
        showSources(emptyList())
        // The request runs on an IO thread and its result is handled on the main thread, where the
        // adapter can be changed.
        FlipboardManager.getInstance().getNetworkService().getApi().suggestedSources()
            .subscribeOnIoObserveOnMain()
            .doOnNext { response -> showSources(response.getSources()) }
            .subscribe(EmptyObserver())
    }

    fun getView(): View = view

    private fun showSources(sources: List<BagBoardSource>) {
        val items = ArrayList<SectionListItem>()
        items.add(
            ActionRow(
                actionName = activity.getString(R.string.search_sources_row_title),
                actionDescription = activity.getString(R.string.search_sources_row_description),
                actionIconResId = R.drawable.ic_search,
                doAction = onSearchClicked,
            )
        )
        // The suggestions header is added only when there is at least one source.
        if (sources.isNotEmpty()) {
            items.add(ActionListItem(activity.getString(R.string.suggested_sources_title)))
        }
        for (source in sources) {
            // Whether a source is added is read once here and stays as shown until the list is
            // rebuilt.
            val added = source.isSourceAdded()
            // Profile sources get a round crop and the default avatar placeholder; all other
            // sources get a grey box.
            val isProfile = source.getFeedType() == "profile"
            items.add(
                ServiceCardItem(
                    title = source.getTitle(),
                    description = if (added) activity.getString(R.string.source_already_added) else source.getDescription(),
                    service = source.getService(),
                    image = source.getImage(),
                    placeholderResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                    clipRound = isProfile,
                    openItem = { if (!added) onSourcesPicked(listOf(source)) },
                    actionIconResId = if (added) R.drawable.ic_check else 0,
                )
            )
        }
        // The items are replaced as a whole and the entire list is redrawn.
        adapter.items = items
        adapter.notifyDataSetChanged()
    }
}
