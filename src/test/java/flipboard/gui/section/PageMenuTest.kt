/*
 * Drives the toolbar menu and masthead of SectionActivity pages, and a magazine cover's menu,
 * under Robolectric. Each action is checked by its effect on the shared stub server, or on toasts,
 * dialogs and started Intents. loaded opens a section and waits until its isEof reads true. The
 * toolbar helper flips through the pages until one has both a toolbar and a matching view. Menu
 * actions are fired by id through tap, which idles the main looper so posted work runs before the
 * checks. One test swaps RxJava's io scheduler for a TestScheduler and resets the plugins in a
 * finally block.
 */
package flipboard.gui.section

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonArray
import cover.SectionCoverItemView
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.FlapStubServer

/** The page toolbar's menu and masthead on the running app's pages, and a magazine cover's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PageMenuTest {
    /**
     * An isEof that throws counts as false through runCatching, so the wait goes on instead of
     * failing.
     */
    private fun loaded(sid: String) = open(sid) { runCatching { it.section.isEof }.getOrDefault(false) }

    /** Flips to the first page with a toolbar whose page [shows]; that toolbar. */
    private fun SectionActivity.toolbar(shows: (View) -> Boolean = { true }): FLToolbar {
        for (p in 0 until flipView.pageCount) {
            flipView.flipTo(p)
            // Idling after each flip lets the page's views be created before the search.
            shadowOf(getMainLooper()).idle()
            // The toolbar is the first one in the whole window, and shows is tried on every view
            // in the window, not only the current page.
            window.decorView.all().filterIsInstance<FLToolbar>().firstOrNull()?.takeIf { window.decorView.all().any(shows) }?.let { return it }
        }
        // No page had both a toolbar and a matching view.
        error("no such page")
    }

    /**
     * performIdentifierAction runs the item's action without opening the menu.
     */
    private fun FLToolbar.tap(id: Int) = menu.performIdentifierAction(id, 0).also { shadowOf(getMainLooper()).idle() }

    /**
     * Reads one list under "commentary" in the server data, such as reports, blocked or muted.
     */
    private fun FlapStubServer.people(key: String): JsonArray = data().getAsJsonObject("commentary").getAsJsonArray(key)

    private fun toast(text: String) = waitUntil(text) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun `a profile's menu reports, blocks, mutes and opens the web, and the own magazine's creates a flip`() {
        val a = loaded("profile/3002")
        val bar = a.toolbar()
        // All four actions must be visible on another user's profile before any of them is used.
        listOf(R.id.section_report_user, R.id.section_block_user_toggle, R.id.section_mute_user, R.id.section_view_on_web).forEach { assertTrue(bar.menu.findItem(it).isVisible) }
        bar.tap(R.id.section_report_user)
        toast("Thanks for your feedback")
        assertEquals("3002", server.people("reports").last().asJsonObject["userid"].asString)
        // Each tap toggles the block: the first blocks, so the title reads Unblock and 3002 is
        // listed as blocked; the second undoes both.
        for ((title, blocked) in listOf("Unblock Sam Ortega" to true, "Block Sam Ortega" to false)) {
            bar.tap(R.id.section_block_user_toggle)
            waitUntil(title) { bar.menu.findItem(R.id.section_block_user_toggle).title.toString() == title }
            assertEquals(blocked, server.people("blocked").has("3002"))
        }
        bar.tap(R.id.section_mute_user)
        toast("Sam Ortega is muted")
        assertTrue(server.people("muted").has("3002"))
        bar.tap(R.id.section_view_on_web)
        a.started().let { assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1/@sam", it.action to it.dataString) }

        // On the user's own magazine PICKS, create flip must be offered.
        val picks = loaded(PICKS).toolbar()
        assertTrue(picks.menu.findItem(R.id.section_create_flip).isVisible)
        picks.tap(R.id.section_create_flip)
        val prompt = latestAlert()
        // The prompt has exactly one text field; single fails if it has none or several.
        prompt.window!!.decorView.all().filterIsInstance<EditText>().single().setText("http://127.0.0.1/typed")
        prompt.getButton(BUTTON_POSITIVE).performClick()
        chooseMagazine("Alex's Picks")
        // The typed address must become the title of the first item in the magazine, followed by a
        // toast naming it.
        waitUntil("the flip") { server.section(PICKS).getAsJsonArray("items")[0].asJsonObject["title"]?.asString == "http://127.0.0.1/typed" }
        toast("Flipped into Alex's Picks")
    }

    @Test
    fun `a contributor's magazine cover page offers to leave the magazine`() {
        // Waits also for the user's own record of magazine mt-42, not only for the pages.
        val a = open("magazine/42") { it.flipView.pageCount > 1 && FlipboardManager.instance.user.getMagazine("mt-42") != null }
        // Picks the toolbar of the page that holds a SectionCoverItemView.
        val bar = a.toolbar { it is SectionCoverItemView }
        assertTrue(bar.menu.findItem(R.id.section_remove_self_as_contributor).isVisible)
    }

    @Test
    fun `unfollow calls the server on the io scheduler`() {
        val bar = loaded("topic/technology").toolbar()
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            bar.tap(R.id.section_unfollow)
            // While the TestScheduler holds the work, the server must still show the topic
            // followed; this proves the call did not run on the main thread.
            assertTrue("not on the main thread", server.section("topic/technology")["followed"].asBoolean)
            // triggerActions runs the queued unfollow, and only then is the server expected to
            // change.
            io.triggerActions()
            waitUntil("unfollowed") { !server.section("topic/technology")["followed"].asBoolean }
        } finally {
            // Resetting in finally gives later tests the normal schedulers even when an assertion
            // fails.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun `the masthead's arrow opens the section sheet of a topic, a bag board, a profile and a magazine`() {
        // Each pair is a section and a text its sheet must show: a topic, a bag board, a profile
        // and a magazine.
        for ((sid, shown) in listOf("topic/technology" to "Technology", "bagboard/1001-sources" to "Add sources",
            "profile/3002" to "Sam Ortega", "magazine/42" to "Contributors")) {
            loaded(sid).toolbar().findViewById<View>(R.id.header_drop_arrow).performClick()
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            // The sheet's content may arrive later, so the test polls for a visible TextView with
            // the expected text.
            waitUntil("$sid's sheet") { sheet.all().any { it is TextView && it.text.toString() == shown && it.isShown } }
        }
    }

    @Test
    fun `a magazine cover's menu opens for a magazine of the user's`() {
        // Same wait as for the contributor's cover: the pages and the user's record of mt-42.
        val a = open("magazine/42") { it.flipView.pageCount > 1 && FlipboardManager.instance.user.getMagazine("mt-42") != null }
        val cover = SectionCoverOverlayView(a)
        (a.window.decorView as ViewGroup).addView(cover)
        cover.bindSection(a.section, false)
        cover.findViewById<View>(R.id.page_overlay_action_button).performClick()
        // The overlay's action button opens an alert list whose first entry is "Magazine info".
        assertEquals("Magazine info", latestAlert().listView.adapter.getItem(0))
    }

    companion object {
        lateinit var server: FlapStubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer.start() }
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }
}
