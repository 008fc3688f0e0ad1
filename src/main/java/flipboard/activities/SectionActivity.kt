package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.section.Group
import flipboard.gui.section.SectionGroupBuilder
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import ui.ScreenMetrics

/**
 * The app's start: shows a section as flippable pages, the user's home section when the intent names none. The
 * section's items come from the server a page at a time; the pages are laid out from them as they arrive, and the
 * next page of items is fetched when the user nears the last page.
 */
class SectionActivity : FlipboardActivity() {
    lateinit var section: Section
        private set
    lateinit var flipView: FlipView
        private set
    private lateinit var adapter: SectionViewAdapter
    private val groups = mutableListOf<Group>()
    private val pageboxes = mutableListOf<SidebarGroup>()
    private val disposables = CompositeDisposable()
    private var loading = false
    private var navFrom = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flipView = FlipView(this)
        setContentView(flipView)
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        val manager = FlipboardManager.instance
        val sectionId = intent.getStringExtra("sid")
        // The signed-in user and the page templates come first: the home section's id and the layouts depend on them.
        disposables.add(
            Single.fromCallable {
                if (manager.user.uid == null) manager.setUser(manager.flapClient.fetchUser())
                if (manager.sectionTemplates.isEmpty()) manager.setSectionTemplates(manager.flapClient.fetchTemplates())
                sectionId ?: manager.user.homeSectionId
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { id -> showSection(manager.sectionRepository.getSection(id)) },
                { error -> showFailure(error) }
            )
        )
    }

    private fun showSection(section: Section) {
        this.section = section
        adapter = SectionViewAdapter(
            activity = this,
            section = section,
            parentSection = null,
            subsections = null,
            subsectionsBarState = null,
            onSubsectionSelected = null,
            onClickListener = View.OnClickListener { view -> (view.tag as? FeedItem)?.let { openItem(it) } },
            onMenuItemClickListener = Toolbar.OnMenuItemClickListener { onSectionMenuItem(it) },
            onUpClickListener = View.OnClickListener { finish() },
            mastheadClickListener = View.OnClickListener { flipView.flipTo(0) },
            onHorizontalPageChange = {},
            navFrom = navFrom,
            hasToolbar = true,
            followButtonEnabled = true,
            launchedFromOtherApp = !launchedByFlipboardActivity,
            sectionViewUsageTracker = null,
            inHomeCarousel = false,
            sectionPageDestroyed = {}
        )
        adapter.setGroups(listOf(SectionGroupBuilder.loadingGroup))
        flipView.setAdapter(adapter)
        flipView.onPageChanged = { index -> if (index >= groups.size - 2 && !section.isEof) loadMore() }
        val loaded = section.items
        if (loaded.isEmpty()) loadMore() else layOut(loaded)
    }

    /** Fetches the section's next page of items and lays them out after the pages already built. */
    fun loadMore() {
        if (loading) return
        loading = true
        val client = FlipboardManager.instance.flapClient
        disposables.add(
            Single.fromCallable { client.fetchSectionPage(section.remoteId, section.pageKey) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ page ->
                    loading = false
                    if (section.title == null) section.updateFrom(page.section)
                    section.addPage(page.items, page.pageKey)
                    layOut(page.items.filterNot { section.isItemFiltered(it) })
                }, { error ->
                    loading = false
                    showFailure(error)
                })
        )
    }

    /** Builds pages from [items] after the existing ones: a franchise gets pages of its own, the rest go by template. */
    private fun layOut(items: List<FeedItem>) {
        val width = ScreenMetrics.screenWidth()
        val height = ScreenMetrics.screenHeight()
        val remaining = items.toMutableList()
        while (remaining.isNotEmpty()) {
            val next = remaining.first()
            if (next.isType("group") && next.items?.isNotEmpty() == true) {
                groups += SectionGroupBuilder.buildFranchiseGroups(section, next, groups, width, height)
                remaining.removeAt(0)
                continue
            }
            val group = SectionGroupBuilder.layoutPage(section, remaining, groups, pageboxes, width, height, false).first ?: break
            groups += group
            remaining.removeAll(group.items)
        }
        adapter.setGroups(if (groups.isEmpty() && section.isEof) listOf(SectionGroupBuilder.noContentGroup) else groups.toList())
    }

    private fun showFailure(error: Throwable) {
        Toast.makeText(this, error.message ?: getString(R.string.section_load_error), Toast.LENGTH_LONG).show()
        if (::adapter.isInitialized && groups.isEmpty()) adapter.setGroups(listOf(SectionGroupBuilder.noContentGroup))
    }

    private fun openItem(item: FeedItem) {
    }

    /** The page toolbar's menu, other than share (which the page handles itself). */
    private fun onSectionMenuItem(item: MenuItem): Boolean = when (item.itemId) {
        R.id.section_to_top -> flipView.flipTo(0)
        else -> false
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            navFromSectionId: String? = null,
            navFromItemId: String? = null,
            itemIdToOpen: String? = null,
            closeOtherSections: Boolean = false,
        ): Intent = Intent(context, SectionActivity::class.java)
            .putExtra("sid", sectionId)
            .putExtra("extra_nav_from", navFrom)
            .putExtra("extra_nav_from_section_id", navFromSectionId)
            .putExtra("extra_nav_from_item_id", navFromItemId)
            .putExtra("extra_item_id_to_open", itemIdToOpen)
            .apply { if (closeOtherSections) addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
    }
}
