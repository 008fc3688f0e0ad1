/*
 * These tests cover pageboxes on a section's pages, a related story that is dropped when the
 * reader returns to a section, and guide paging after an edition switch, all against the server
 * started for the class. start opens SectionActivity for a sid and returns only once the activity
 * has more than one page. find flips page by page and idles the main looper, so each page is laid
 * out before the whole window is searched. The guide test edits the server's data before the
 * explore activity starts, so the edition it switches to has two pages to load.
 */
package flipboard.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.abtest.ExperimentConfig
import flipboard.core.R
import flipboard.gui.ExploreGroupAdapter
import flipboard.gui.section.PICKS
import flipboard.gui.section.all
import flipboard.gui.section.item.PageboxPromptView
import flipboard.gui.section.itemView
import flipboard.gui.section.started
import flipboard.model.FeedItem
import flipboard.model.GuideSwitch
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FlapStubServer

/** Controls of a section's pages and of the guide that show and must act: pageboxes, related stories on return, guide paging. */
@RunWith(RobolectricTestRunner::class)
class SectionControlsTest {
    /**
     * The wait runs inside also, so the controller is handed back only after pages exist, and
     * callers can still pause and resume it.
     */
    private fun start(sid: String) = Robolectric.buildActivity(SectionActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SectionActivity::class.java).putExtra("sid", sid)).setup()
        .also { c -> waitUntil("$sid shown") { c.get().flipView.pageCount > 1 } }

    /** Flips to the first page with a view that [matches]; that view. */
    private fun SectionActivity.find(matches: (View) -> Boolean): View {
        // The search covers window.decorView, not just the page, so any shown view in the window
        // can match.
        for (p in 0 until flipView.pageCount) {
            flipView.flipTo(p)
            shadowOf(mainLooper).idle()
            // The first shown match on the earliest page wins, and the flip view is left on that
            // page.
            window.decorView.all().firstOrNull { it.isShown && matches(it) }?.let { return it }
        }
        // error throws IllegalStateException, failing the test when no page has a match.
        error("no page shows it")
    }

    @Test
    fun `a section's inline list and prompt pageboxes show on its pages, also when opened again, and a list entry opens its section`() {
        val a = start("topic/science").get()
        val prompt = a.find { it is PageboxPromptView }
        assertTrue(prompt.all().any { (it as? TextView)?.text == a.getString(R.string.pagebox_prompt_complete_profile) })
        // The list entry is found by the FeedItem stored as its tag, and only a view with a click
        // listener qualifies.
        a.find { (it.tag as? FeedItem)?.id == "sci-box-2" && it.hasOnClickListeners() }.performClick()
        // started() reads the intent the click started; its "sid" names the linked section.
        assertEquals("magazine/42", a.started().getStringExtra("sid"))
        // Opened again, its items already loaded, the section still lays its pageboxes out.
        start("topic/science").get().find { it is PageboxPromptView }
    }

    @Test
    fun `coming back to the section drops the related story still pending`() {
        // The delay is set to 1 second so the wait below can outlast it; finally sets it back to
        // 3.
        ExperimentConfig.setSimilarStoryDelaySeconds(1)
        try {
            val controller = start(PICKS)
            val a = controller.get()
            // The click on p4 schedules a related story after the delay.
            a.itemView("p4").performClick()
            // Pausing and resuming before the 1-second delay has passed stands for leaving the
            // section and coming back.
            controller.pause().resume()
            // The loop runs 2.5 seconds of real time, well past the delay, and idles the main
            // looper every 20 ms so anything the delay posts does run.
            val end = System.currentTimeMillis() + 2500
            while (System.currentTimeMillis() < end) {
                shadowOf(a.mainLooper).idle()
                Thread.sleep(20)
            }
            // No inserted items means the pending related story was dropped on resume.
            assertTrue(a.section.getInsertedItems().isEmpty())
        } finally {
            ExperimentConfig.setSimilarStoryDelaySeconds(3)
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h120dp")
    fun `after an edition switch the guide loads its next page again`() {
        // The British guide gets the American one's two pages.
        val folders = server.data().getAsJsonObject("contentGuide").getAsJsonObject("folders")
        // deepCopy keeps later changes to one edition's folders from showing in the other's.
        folders.add("en_GB", folders["en_US"].deepCopy())
        val explore = Robolectric.buildActivity(ExploreActivity::class.java).setup().get()
        // The RecyclerView is reached by position: the first child of the content view's first
        // child.
        val list = (explore.contentView.getChildAt(0) as ViewGroup).getChildAt(0) as RecyclerView
        // single() fails unless the concat adapter holds exactly one ExploreGroupAdapter.
        val groups = (list.adapter as ConcatAdapter).adapters.filterIsInstance<ExploreGroupAdapter>().single()
        // Each poll scrolls 400px further, so the list reaches its end and loads page 2; 4 groups
        // means two pages of two.
        waitUntil("page 2") { list.scrollBy(0, 400); groups.itemCount == 4 }
        // Read to its end, then back at the top of the short screen (the topic row alone shows), the British guide is picked.
        for (position in listOf(list.adapter!!.itemCount - 1, 0)) list.scrollToPosition(position).also { shadowOf(explore.mainLooper).idle() }
        // editions[1] is the edition whose folders were copied from en_US above.
        GuideSwitch().select(GuideSwitch().editions[1])
        // Two groups means the list was reset to the new guide's first page.
        waitUntil("the British guide's first page") { groups.itemCount == 2 }
        // The same scrolling must load a second page again after the switch.
        waitUntil("the British guide's page 2") { list.scrollBy(0, 400); groups.itemCount == 4 }
    }

    companion object {
        private lateinit var server: FlapStubServer

        @BeforeClass @JvmStatic fun startServer() { server = StubServer.start() }
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }
}
