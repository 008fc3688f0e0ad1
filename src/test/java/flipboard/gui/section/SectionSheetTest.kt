package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import stubs.FlapStubServer

/** The section sheet over an open section. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SectionSheetTest {
    private lateinit var activity: SectionActivity

    private fun sheet(sid: String, rows: Int = 0): View {
        activity = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(getApplicationContext(), sid, "t")).setup().get()
        waitUntil(sid) { runCatching { activity.section.isEof }.getOrDefault(false) }
        FastSectionSwitcher(activity, activity.section).show()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        waitUntil("$rows rows") { root.findViewById<RecyclerView>(R.id.section_content_guide_content).adapter!!.itemCount >= rows }
        return root
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun row(root: View, text: String): View {
        var view = find(root, text) ?: error("no $text in ${texts(root)}")
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    private fun remove(root: View, text: String) = row(root, text).findViewById<View>(R.id.list_item_action).performClick()
    private fun board() = server.data().getAsJsonObject("sectionSwitcher").getAsJsonArray("bagBoards")[0].asJsonObject

    private fun sources() = board().getAsJsonArray("subsections").map { it.asJsonObject["title"].asString } to board()["version"].asInt

    @Test
    fun `a community group's title opens the switcher of its sections, and a pick opens it under the group`() {
        activity = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(getApplicationContext(), "group/photography", "t")).setup().get()
        waitUntil("the group's pages") { activity.flipView.pageCount > 1 }
        activity.flipView.flipTo(1) // a topic's first page has its compact header
        val title = (activity.flipView.getChildAt(0) as SectionPageView).findViewById<TextView>(R.id.section_header_subsection_title)
        assertEquals("Photography Club", title.text.toString())
        title.performClick()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        waitUntil("the group's sections") { find(root, "Film Cameras") != null }
        row(root, "Film Cameras").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("group/photography/film", opened.getStringExtra("sid"))
        assertEquals("group/photography", opened.getStringExtra(SectionActivity.EXTRA_PARENT_SECTION_ID))
    }

    @Test
    fun `a bag board's sheet removes and adds sources at the board's version`() {
        val root = sheet("bagboard/1001-sources", rows = 4)
        assertEquals(listOf("Morning Sources", "by Alex Reader", "The publications I read with coffee.", "Add sources"), texts(root).take(4))
        remove(root, "The Daily Planet")
        waitUntil("removed") { find(root, "The Daily Planet") == null }
        assertEquals(listOf("Maya Lindqvist") to 2, sources())

        row(root, "Add sources").performClick()
        waitUntil("suggestions") { find(root, "Harbor Gazette") != null }
        row(root, "Harbor Gazette").performClick()
        waitUntil("added") { find(root, "Add sources") != null && find(root, "Harbor Gazette") != null }
        assertEquals(listOf("Maya Lindqvist", "Harbor Gazette") to 3, sources())

        // An edit at a stale version is refused; the sheet says so and keeps its rows.
        board().addProperty("version", 9)
        remove(root, "Maya Lindqvist")
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.edit_magazine_error_message) }
        assertEquals(listOf("Maya Lindqvist", "Harbor Gazette") to 9, sources())
        assertNotNull(find(root, "Maya Lindqvist"))
    }

    @Test
    fun `tapping a row opens its section and the options menu acts on it`() {
        row(sheet("board/1001-1", rows = 5), "Science").performClick()
        assertEquals("topic/science", shadowOf(activity).nextStartedActivity.getStringExtra("sid"))

        sheet("topic/technology").findViewById<View>(R.id.section_content_guide_header_options).performClick()
        val menu = shadowOf(getApplicationContext<android.app.Application>()).latestPopupWindow.contentView as ListView
        val titles = (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
        assertEquals(listOf("Unfollow Technology", "Hide this section"), titles)
        menu.performItemClick(null, 0, 0)
        waitUntil("unfollowed") { !server.section("topic/technology")["followed"].asBoolean }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun `the header's follow button follows and unfollows and the server keeps it`() {
        val follow = sheet("profile/2001").findViewById<TextView>(R.id.section_content_guide_header_follow)
        // Beside the options button, inside the header.
        assertTrue(follow.left >= 0 && follow.right <= (follow.parent as View).findViewById<View>(R.id.section_content_guide_header_options).left)
        for ((label, followed) in listOf("Following" to true, "Follow" to false)) {
            follow.performClick()
            waitUntil(label) { follow.text.toString() == label }
            assertEquals(followed, server.section("profile/2001")["followed"].asBoolean)
        }
        // Nobody follows their own board.
        assertFalse(sheet("board/1001-1").findViewById<View>(R.id.section_content_guide_header_follow).isShown)
    }

    @Test
    fun `each kind of section gets its own list`() {
        fun rows(sid: String, n: Int) = texts(sheet(sid, n).findViewById(R.id.section_content_guide_content))
        assertEquals(listOf("Topics in this board", "Technology", "News and ideas from the world of technology.", "Science",
            "Discoveries and the people behind them.", "People to follow", "Maya Lindqvist", "Writer, gardener, collector of long reads."),
            rows("board/1001-1", 5))
        assertEquals(listOf("Contributors", "Invite contributors", "Let others add stories to this magazine", "Maya Lindqvist",
            "Writer, gardener, collector of long reads.", "Alex Reader", "alexreader", "Magazines by Maya Lindqvist", "Jazz Nights",
            "Records, rooms and the players in them.", "Darkroom Notes", "Notes from a shared darkroom."), rows("magazine/42", 7))
        assertEquals(listOf("Maya Lindqvist", "Weekend Reads", "Long reads for slow weekends."), rows("profile/2001", 2))
        assertEquals(emptyList<String>(), rows("topic/technology", 0))

        // Under a parent, a topic lists the subsections; a tap picks one and closes the sheet.
        val picked = mutableListOf<ValidSectionLink>()
        val links = listOf(ValidSectionLink("topic/science", "Science", "topic", null, null))
        FastSectionSwitcher(activity, activity.section, activity.section, links, { picked += it }).show()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        row(ShadowDialog.getLatestDialog().window!!.decorView, "Science").performClick()
        assertEquals(links, picked)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    companion object {
        lateinit var server: FlapStubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer.start() }
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }
}
