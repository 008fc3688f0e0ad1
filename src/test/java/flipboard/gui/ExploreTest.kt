/*
 * Drives the explore guide under Robolectric against the stub server: opening it from a section,
 * switching editions, paging, picking topics, and its dialogs. Some tests run the whole activity
 * and read the shown texts of its group rows. Others give ExploreGroupAdapter hand-built folders
 * and read each group's rows through the rows helper, which creates and binds a holder itself. The
 * server is started once for the class and keeps saved topic picks across tests.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import carousel.SectionCarouselView
import flipboard.activities.ExploreActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionPageView
import flipboard.model.*
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.FlapStubServer

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    private fun start() = Robolectric.buildActivity(ExploreActivity::class.java).setup().get()
    /**
     * The guide's RecyclerView is the first child of the content view's first child.
     */
    private fun ExploreActivity.list() = (contentView.getChildAt(0) as ViewGroup).getChildAt(0) as RecyclerView
    /**
     * single fails the test unless the concat adapter holds exactly one group adapter.
     */
    private fun ExploreActivity.groups() = (list().adapter as ConcatAdapter).adapters.filterIsInstance<ExploreGroupAdapter>().single()
    private fun ExploreGroupAdapter.ids() = (0 until itemCount).map { getGroupId(it) }
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())
    /**
     * Only shown TextViews count, so hidden labels stay out of the comparisons.
     */
    private fun texts(v: View) = views(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /**
     * The id doubles as the title; a brick is set only for a positive perRow, and sub defaults to
     * empty, not null.
     */
    private fun sec(id: String?, perRow: Int = 0, sub: String? = "") = ConfigSection().apply {
        remoteid = id; title = id; subhead = sub
        if (perRow > 0) brick = Brick().also { it.perRow = perRow }
    }
    private fun folder(id: String, vararg s: ConfigSection) = ConfigFolder().apply { groupid = id; title = id; sections = s.toList() }

    // A bound group's rows: a brick row as "a+b", the carousel as "*a".
    private fun ExploreGroupAdapter.rows(index: Int): List<String?> {
        // The holder is cast to the list kind, so this helper only suits groups shown as lists.
        val holder = onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), getItemViewType(index)) as ExploreTabViewHolder.ListViewHolder
        onBindViewHolder(holder, index)
        val items = holder.listView.adapter as ExploreItemsAdapter
        // Each entry of the inner list adapter becomes one string, and headers fall back to their
        // titles.
        return (0 until items.count).map { items.getItem(it) }.map { item ->
            when (item) {
                is ConfigSection, is CarouselCard -> (if (item is CarouselCard) "*" else "") +
                    ExploreItemsAdapter.sectionsOf(listOf(item)).joinToString("+") { it.remoteid }
                is ContentDrawerListItemHeaderWithGuideSwitcher -> "switcher"
                else -> item.title
            }
        }
    }

    @Test
    fun `the page menu opens the guide - carousel, switcher, brick rows, lists - and a tile opens its section`() {
        val home = Robolectric.buildActivity(SectionActivity::class.java).setup().get()
        // Flips to page 1, whose header must carry the toolbar the menu action is read from.
        waitUntil("pages") { home.flipView.pageCount > 1 }
        home.flipView.flipTo(1)
        ((home.flipView.getChildAt(0) as SectionPageView).getHeaderView()!!.toolbar as FLToolbar).menu.performIdentifierAction(R.id.section_open_search, 0)
        // The guide is built from the intent the menu action started, so it opens as the app
        // opened it.
        val explore = Robolectric.buildActivity(ExploreActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Four groups means both pages of the guide have arrived.
        waitUntil("the guide") { explore.groups().itemCount == 4 }
        val groups = explore.groups()
        assertEquals(listOf("new", "news", "tv", "living"), groups.ids())
        // An unknown or dropped group id gives -1.
        assertEquals(1 to -1, groups.indexOfGroup("news") to groups.indexOfGroup("simplifiedui"))
        assertFalse(groups.hasNoGroups())
        // The first ListView in the list belongs to the first group, new.
        val newList = views(explore.list()).first { it is ListView }
        assertEquals(
            listOf("Weekend Reads", "United States", "Switch edition", "Technology", "Weekend Reads", "For You",
                "SECTIONS", "Technology", "PUBLISHERS", "Weekend Reads"),
            texts(newList)
        )
        // Technology shows more than once, so the tile is the first clickable view whose shown
        // texts are exactly that title; this excludes any larger row around it.
        views(newList).first { it.hasOnClickListeners() && texts(it) == listOf("Technology") }.performClick()
        val opened = shadowOf(explore).nextStartedActivity
        assertEquals(SectionActivity::class.java.name to "topic/technology", opened.component?.className to opened.getStringExtra("sid"))
    }

    @Test
    fun `the edition switcher reloads the guide in the chosen edition`() {
        val explore = start()
        waitUntil("the guide") { "Switch edition" in texts(explore.list()) }
        // The switcher shows a popup menu, and its listener is then called directly with the
        // menu's second item.
        views(explore.list()).first { it is TextView && it.text == "Switch edition" }.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        waitUntil("the British guide") { "United Kingdom" in texts(explore.list()) }
        // The chosen edition's guide has only two groups.
        assertEquals(listOf("new", "news"), explore.groups().ids())
    }

    @Test
    fun `the guide loads its next page near the list end and shows the video group as a carousel`() {
        val explore = start()
        waitUntil("page 2") { explore.groups().itemCount == 4 }
        // View type 1 marks a carousel group, as the folder-kinds test shows for tv.
        assertEquals(1, explore.groups().getItemViewType(2))
        // Scrolling toward the end brings the carousel group's row into view so its carousel is
        // bound.
        explore.list().scrollToPosition(4)
        waitUntil("the video carousel") { views(explore.list()).any { it is SectionCarouselView && it.isShown } }
        val carousel = views(explore.list()).first { it is SectionCarouselView } as RecyclerView
        assertEquals(2, carousel.adapter!!.itemCount)
        assertEquals(listOf("Technology"), texts(carousel))
    }

    @Test
    fun `brick rows merge pairs and threes of one width, brick-less sections drop`() {
        val adapter = ExploreGroupAdapter(start())
        // Sections a to e take two per row; f to i and k, l take three; j takes two; m has no
        // brick and n takes one.
        adapter.setFolders(listOf(folder("list", sec("a", 2), sec("b", 2), sec("c", 2), sec("d", 2), sec("e", 2),
            sec("f", 3), sec("g", 3), sec("h", 3), sec("i", 3), sec("j", 2), sec("k", 3), sec("l", 3), sec("m"), sec("n", 1))))
        // A row closes when it is full, when the next width differs or when the run ends. So e
        // stands alone before f, i before j, and j before k. k+l ends short at m, which is
        // dropped, and n fills a row of one.
        assertEquals(listOf("a+b", "c+d", "e", "f+g+h", "i", "j", "k+l", "n"), adapter.rows(0))
    }

    @Test
    fun `folder kinds - spotlight tops new, simplified and empty drop, tv is a carousel, lists order subheads`() {
        val adapter = ExploreGroupAdapter(start())
        adapter.setFolders(listOf(
            folder("exploreSpotlight", sec("s1", 1), sec("s2")), folder("new", sec("n1", 2)),
            folder("simplifiedui", sec("x")), folder("empty"), folder("tv", sec("t", sub = "Channels")),
            folder("lists", sec("l1", sub = "Local"), sec("p", sub = "Publishers"), sec("n", sub = null),
                sec("s", sub = "Sections"), sec("l2", sub = "Local"), sec(null, sub = "Sections"))
        ))
        // The spotlight is not a group of its own, and simplifiedui and the empty folder are
        // dropped.
        assertEquals(listOf("new", "tv", "lists"), adapter.ids())
        // tv is the carousel kind, 1; the other two are list groups, 2.
        assertEquals(listOf(2, 1, 2), (0..2).map { adapter.getItemViewType(it) })
        // The spotlight's first section leads the new group as a carousel card, then the edition
        // switcher, then the group's own sections; s2 does not appear.
        assertEquals(listOf("*s1", "switcher", "n1"), adapter.rows(0))
        // Sections are grouped under upper-cased subheads in a fixed order (sections, publishers,
        // local) whatever the input order, and keep their input order within a subhead. A null
        // subhead comes last without a header, and the null id is dropped.
        assertEquals(listOf("SECTIONS", "s", "PUBLISHERS", "p", "LOCAL", "l1", "l2", "n"), adapter.rows(2))
        // A spotlight alone leaves no group.
        adapter.setFolders(listOf(folder("exploreSpotlight", sec("s1", 1))))
        assertTrue(adapter.hasNoGroups())
    }

    @Test
    fun `topics - first auto-selected once, at most three naming the earliest, the pick saved`() {
        val explore = start()
        // The topic tags row is the guide's first row.
        val row = explore.list().getChildAt(0) as RecyclerView
        fun tag(title: String) = row.children.first { (it as TextView).text == title }
        waitUntil("the topics") { row.childCount == 6 && tag("Technology").isSelected }
        // Technology is already picked, so Science and Design make three and Travel is refused.
        listOf("Science", "Design", "Travel").forEach { tag(it).performClick() }
        assertFalse(tag("Travel").isSelected)
        // The refusal toast names the earliest pick still held.
        assertEquals(explore.getString(R.string.explore_topic_limit, 3, "Technology"), ShadowToast.getTextOfLatestToast())
        // Dropping Technology lets Travel in, and Food is then refused, with Science now named as
        // the earliest.
        listOf("Technology", "Travel", "Food").forEach { tag(it).performClick() }
        assertEquals(explore.getString(R.string.explore_topic_limit, 3, "Science"), ShadowToast.getTextOfLatestToast())
        // Rebinding the first tag must not pick Technology again, because auto-selection happens
        // only once.
        row.adapter!!.notifyItemChanged(0)
        waitUntil("the saved pick") {
            // The server keeps the picks in the order they were made.
            server.data().getAsJsonArray("topicSelection").map { it.asString } == listOf("topic/science", "topic/design", "topic/travel")
        }
        assertEquals(listOf("Science", "Design", "Travel"), row.children.filter { it.isSelected }.map { (it as TextView).text.toString() }.toList())
    }

    @Test
    fun `a topic's personalize button shows the topic picker and the server keeps a pick`() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "topic/technology", "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        waitUntil("the topic's pages") { activity.flipView.pageCount > 1 }
        activity.flipView.flipTo(1) // the first page of a topic has a compact header without the toolbar
        val toolbar = (activity.flipView.getChildAt(0) as SectionPageView).getHeaderView()!!.toolbar as FLToolbar
        toolbar.menu.performIdentifierAction(R.id.section_personalize, 0)
        // The picker is the only RecyclerView in the latest dialog's window.
        val tags = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<RecyclerView>().single()
        waitUntil("the topics") { tags.childCount == 6 }
        tags.children.first { (it as TextView).text == "Design" }.performClick()
        waitUntil("the saved pick") { server.data().getAsJsonArray("topicSelection").any { it.asString == "topic/design" } }
    }

    @Test
    fun `an action dialog shows its texts and set actions, each closes it, none over a finishing screen`() {
        val activity = start()
        var primary = 0
        var dismissed = 0
        ActionDialog.createWithText(activity, "Keep reading?", "Pick topics").setPrimaryActionText("Go") { primary++ }
            .setOnDismissListener { dismissed++ }.show()
        val first = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Keep reading?", "Pick topics", "Go"), texts(first.window!!.decorView))
        first.findViewById<View>(R.id.edu_sheet_action_primary).performClick()
        // Tapping the action both runs it and dismisses the dialog, firing the dismiss listener
        // once.
        waitUntil("closed") { dismissed == 1 && !first.isShowing }
        assertEquals(1, primary)

        var secondary = 0
        ActionDialog.create(activity, R.string.explore_title, R.string.explore_switch_edition, cancelable = false)
            .setSecondaryAction(R.string.explore_title) { secondary++ }.show()
        val second = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Explore", "Switch edition", "Explore"), texts(second.window!!.decorView))
        // Built with cancelable false, the dialog must not be cancelable.
        assertFalse(shadowOf(second).isCancelable)
        second.findViewById<View>(R.id.edu_sheet_action_secondary).performClick()
        waitUntil("closed") { secondary == 1 && !second.isShowing }

        activity.finish()
        // Shown over a finishing activity, no dialog appears, so the latest one is still the
        // second.
        ActionDialog.createWithText(activity, "Late", "Too late").show()
        assertSame(second, ShadowDialog.getLatestDialog())
    }

    companion object {
        private lateinit var server: FlapStubServer
        @BeforeClass @JvmStatic fun startServer() { server = StubServer.start() }
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }
}
