/*
 * These tests drive the launcher's SectionActivity, which shows the favourites one at a time.
 * Synthetic touch swipes move it between favourites, and each cover's action button is checked: a
 * dialog for home, topic, magazine and profile, and a popup menu for a dynamic feed. coverAction
 * acts only once the first flip-view child has a shown action button and the title bar names the
 * expected favourite, so each step waits for the swipe to land. The server handle is kept in the
 * companion so the tests can read its stored data and endpoints after the app changes them. The
 * first test's loop expects the favourites in exactly the listed order.
 */
package flipboard.activities

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.google.gson.JsonParser
import flipboard.core.R
import flipboard.gui.section.SectionCoverOverlayView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.FlapStubServer
import java.net.URL

/** The launcher's carousel: the user's favourites one at a time, each from its cover, and each cover's action. */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselTest {
    private fun launch() = Robolectric.buildActivity(SectionActivity::class.java).setup().get()

    /** The action button on the cover of [title], once the favourite shown is loaded and named by the title bar. */
    private fun SectionActivity.coverAction(title: String): View {
        // It is a var because the polling lambda assigns it; the value from the last, successful
        // check is returned.
        var action: View? = null
        waitUntil("the cover of $title") {
            // Only the flip view's first child is searched. as? gives null while that child is
            // missing or is not a group, and the check then simply fails and is retried.
            val overlay = (flipView.getChildAt(0) as? ViewGroup)?.children?.filterIsInstance<SectionCoverOverlayView>()?.firstOrNull()
            action = overlay?.findViewById(R.id.page_overlay_action_button)
            // Four things must hold at once: the button is shown, the carousel is at index 0, the
            // section carries the title, and the title is visible in the window. Together they
            // keep the test from acting on the previous favourite's cover.
            action?.isShown == true && flipView.currentIndex == 0 && section.title == title && texts(window.decorView).contains(title)
        }
        return action!!
    }

    private fun SectionActivity.flingSideways() {
        // Every event uses down time 0 and y = 400; only the event time and x change.
        fun touch(action: Int, time: Long, x: Float) = flipView.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 400f, 0))
        // x falls from 350 to 50 in 100px steps over 30 ms, a right-to-left swipe.
        touch(MotionEvent.ACTION_DOWN, 0, 350f)
        touch(MotionEvent.ACTION_MOVE, 10, 250f)
        touch(MotionEvent.ACTION_MOVE, 20, 150f)
        touch(MotionEvent.ACTION_UP, 30, 50f)
    }

    /**
     * A TextView counts only if it is shown and its text is not blank; the text is not trimmed.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { view.isShown && it.isNotBlank() })
        is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    /**
     * latestPopupWindow may be null until a popup has shown, which is why the hint test calls it
     * through ?.
     */
    private fun popup() = shadowOf(getApplicationContext<android.app.Application>()).latestPopupWindow

    @Test
    fun `the launcher moves sideways through the favourites and each cover's button acts on its kind`() {
        val activity = launch()
        // Home and topic open the board editor, the user's magazine its menu, a profile the profile menu.
        for ((title, shown) in listOf("For You" to "Personalize For You", "Technology" to "Personalize Technology",
                "Saved for Later" to "Magazine info", "Maya Lindqvist" to "Follow Maya Lindqvist")) {
            activity.coverAction(title).performClick()
            // The cast fails unless the click opened an androidx AlertDialog.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // A list dialog keeps its entries in the adapter, which may not be laid out as text
            // views, so both the shown texts and the adapter items are searched.
            val options = dialog.listView?.adapter?.let { list -> (0 until list.count).map { list.getItem(it).toString() } }.orEmpty()
            assertTrue("$title: $shown", dialog.isShowing && shown in texts(dialog.window!!.decorView) + options)
            // The favourites are named in lists before they are shown.
            if (title == "For You") assertTrue(options.toString(), "Saved for Later" in options)
            dialog.dismiss()
            // The swipe after dismissing moves to the next favourite, which the next pass's
            // coverAction waits for.
            activity.flingSideways()
        }
        // A dynamic feed is hidden for good: it leaves the carousel, and the server keeps it out of the favourites.
        activity.coverAction("Your Weekly Digest").performClick()
        // The digest's action opens a popup whose content is a ListView, not a dialog.
        val menu = popup().contentView as ListView
        assertEquals("Hide permanently", menu.adapter.getItem(0).toString())
        // A null view with position 0 and id 0 selects the first entry, "Hide permanently".
        menu.performItemClick(null, 0, 0)
        // Polls the server's stored sectionSwitcher data until hiddenSections mentions the feed;
        // toString turns the check into a plain substring test.
        waitUntil("hidden") { "feed/weekly-digest" in server.data()["sectionSwitcher"].asJsonObject["hiddenSections"].toString() }
        // After the hide, the cover shown is Maya Lindqvist's, which shows the feed has left the
        // carousel.
        activity.coverAction("Maya Lindqvist")
        // The favourites endpoint is read over HTTP and mapped to the remoteids in order; the
        // digest is absent from the expected list.
        assertEquals("[topic/technology, magazine/1001-saved, profile/2001]",
            JsonParser.parseString(URL(server.baseUrl() + "v1/users/favorites").readText()).asJsonArray.map { it.asJsonObject["remoteid"].asString }.toString())
    }

    @Test
    fun `the personalize hint points at the home cover's button when the cover is shown`() {
        val activity = launch()
        activity.coverAction("For You")
        // The hint appears only after the cover is shown, so it is polled rather than read at
        // once.
        waitUntil("the hint") { popup()?.isShowing == true }
        assertEquals(activity.getString(R.string.personalize_hint), (popup().contentView as TextView).text.toString())
    }

    companion object {
        private lateinit var server: FlapStubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = StubServer.stop()
    }
}
