/*
 * Drives a SectionActivity under Robolectric and checks what each tap on an item, menu or invite
 * does. The checks look at the Intent the tap starts, the dialog it shows, or the JSON the stub
 * server records. One FlapStubServer is started before the first test and stopped after the last,
 * so every test reads and changes the same server. Work that finishes in the background is checked
 * with waitUntil, which polls a condition, rather than with a single assertion.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.abtest.ExperimentConfig
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.RoundUpItemView
import flipboard.service.FlipboardManager
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.FlapStubServer

/** Opening sections and items from a page of the running app, related stories, galleries, and group magazines. */
@RunWith(RobolectricTestRunner::class)
class ItemNavigationTest {
    /**
     * Finds the entry in the server's "magazines" nav list whose magazineTarget matches; first
     * throws if none matches, so a missing magazine fails the test instead of giving null.
     */
    private fun magazine(target: String) = server.nav("magazines").map { it.asJsonObject }.first { it["magazineTarget"].asString == target }

    @Test
    fun `a tap opens an item by its type`() {
        val a = open()
        // h2 is an article: it must start ACTION_VIEW on its address and carry its own id as
        // extra_item_id.
        a.itemView("h2").performClick()
        a.started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("http://127.0.0.1/articles/h2", it.dataString)
            assertEquals("h2", it.getStringExtra("extra_item_id"))
        }
        a.itemView("h4").performClick()
        a.started().let { assertEquals("http://127.0.0.1/video/1.mp4" to "video/*", it.dataString to it.type) }
        a.itemView("h6").performClick()
        // The album item h6 opens no activity, so the check is that the latest dialog is showing.
        assertTrue("the album viewer", ShadowDialog.getLatestDialog().isShowing)
        a.itemView("h9").performClick()
        // The section link h9 opens topic/technology by sid and names h9 as the item it was
        // reached from.
        a.started().let { assertEquals("topic/technology" to "h9", it.getStringExtra("sid") to it.getStringExtra("extra_nav_from_item_id")) }
    }

    @Test
    fun `a tap on an ad counts the click and opens the ad's item`() {
        val a = open(PICKS)
        a.itemView("pa").performClick()
        a.started().let {
            assertEquals("http://127.0.0.1/ads/picks-1/landing", it.dataString)
            // The ad's landing Intent also carries extra_item_promoted as true; the default false
            // makes a missing extra fail.
            assertTrue(it.getBooleanExtra("extra_item_promoted", false))
        }
        // The click is reported to the server separately from the navigation, so the test polls
        // adTracking for a click event of ad picks-1.
        waitUntil("the click counted") {
            server.data().getAsJsonArray("adTracking").any { it.asJsonObject["ad"].asString == "picks-1" && it.asJsonObject["event"].asString == "click" }
        }
    }

    @Test
    fun `a section whose service needs a login opens the login screen until the user signs in`() {
        val a = open(PICKS)
        // p5 belongs to a service the user is not signed in to, so the first tap starts
        // ServiceLoginActivity naming the service "mastodon" instead of opening the section.
        a.itemView("p5").performClick()
        val login = a.started()
        assertEquals(ServiceLoginActivity::class.java.name to "mastodon", login.component?.className to login.getStringExtra("service"))
        // Runs the login screen with the exact Intent the tap started and presses Sign in; the
        // second tap below depends on this sign-in.
        Robolectric.buildActivity(ServiceLoginActivity::class.java, login).setup().get().window.decorView.text("Sign in").performClick()
        a.itemView("p5").performClick()
        // Once signed in, the same tap opens the section itself by its sid.
        assertEquals("mastodon", a.started().getStringExtra("sid"))
    }

    @Test
    fun `a read item brings related stories not already shown, again after a refresh`() {
        // A zero delay lets related stories arrive right after a read; the finally block puts the
        // delay back to 3 even when an assertion fails.
        ExperimentConfig.setSimilarStoryDelaySeconds(0)
        try {
            val a = open(PICKS)
            // p4 has t1's address, so t1 is skipped; a second read skips t2, inserted already.
            for (expected in listOf(listOf("t2"), listOf("t2", "t3"))) {
                a.itemView("p4").performClick()
                // Inserted items add up, so the first read expects [t2] and the second expects
                // [t2, t3].
                waitUntil("related stories $expected") { a.section.getInsertedItems().map { it.id } == expected }
            }
            a.itemView("t3")
            // A refresh starts over: the stories come again.
            a.refresh()
            // Both conditions must hold: pages are laid out again, and the inserted list has been
            // emptied by the refresh.
            waitUntil("the pages again") { a.flipView.pageCount > 1 && a.section.getInsertedItems().isEmpty() }
            a.itemView("p4").performClick()
            waitUntil("related stories again") { a.section.getInsertedItems().map { it.id } == listOf("t2") }
        } finally {
            ExperimentConfig.setSimilarStoryDelaySeconds(3)
        }
    }

    @Test
    fun `a round-up lists the stories it rounds up, which open from the list`() {
        // The group page counts as ready once a RoundUpItemView appears anywhere in the window.
        val a = open("group/photography/film") { it.window.decorView.all().any { v -> v is RoundUpItemView } }
        // A lambda rather than a value, because the story's TextView appears only after loading;
        // each call searches the view tree again.
        val story = { a.window.decorView.all().filterIsInstance<TextView>().firstOrNull { it.text.toString() == "Scanning Negatives Cheaply" } }
        waitUntil("the rounded-up stories") { story() != null }
        // The story's grandparent is the round-up's RecyclerView, and the heading is expected as
        // that list's first child.
        assertEquals("Related stories", (story()!!.parent.parent as RecyclerView).getChildAt(0).let { (it as TextView).text.toString() })
        (story()!!.parent as View).performClick()
        // The default of 0 for the carousel position means a missing extra fails, since the story
        // is expected at position 2.
        a.started().let { assertEquals("https://lens.example.com/scanning" to 2, it.dataString to it.getIntExtra("position_in_round_up_item_carousel", 0)) }
    }

    @Test
    fun `a franchise's gallery images load as one album`() {
        val a = open(PICKS)
        // findItem gives the franchise item p6; its items are what it holds after loading.
        val gallery = a.section.findItem("p6")!!.items!!
        assertEquals(listOf("album", "post"), gallery.map { it.type })
        // The first child is one album that holds both gallery images, p6a and p6b, followed by a
        // post.
        assertEquals(listOf("p6a", "p6b"), gallery[0].items!!.map { it.id })
    }

    @Test
    fun `leave a magazine from its page menu`() {
        // Waits for the pages and also for the user's own record of the magazine under
        // auth/magazine/42.
        val a = open("magazine/42") { it.flipView.pageCount > 1 && FlipboardManager.instance.user.findMagazine("auth/magazine/42") != null }
        // Fires the leave action by its menu id on the toolbar in m4's root view, without opening
        // the overflow menu.
        a.itemView("m4").rootView.all().filterIsInstance<FLToolbar>().first().menu.performIdentifierAction(R.id.section_remove_self_as_contributor, 0)
        waitUntil("the prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // User 1001 must drop off the magazine's contributors on the server, and then the activity
        // finishes.
        waitUntil("off the contributors") { !magazine("mt-42").getAsJsonArray("contributors").has("1001") }
        waitUntil("the magazine closed") { a.isFinishing }
    }

    @Test
    fun `an invite the server holds is accepted, a used one is refused with the server's reason, an invalid one says why`() {
        val jazz = "magazine/2002-jazz"
        // Keeps the jazz section's invite before either round, so it can be put back for the
        // second round.
        val held = server.section(jazz)["invite"]
        for (done in listOf("You joined the magazine", "This invite was already used")) {
            // Accepting takes the invite off the section; the second time it is one kept from before.
            server.section(jazz).add("invite", held)
            // The invite page is ready once an InviteSectionView is shown.
            val a = open(jazz) { it.window.decorView.all().any { v -> v is InviteSectionView } }
            a.findViewById<View>(R.id.invite_accept_button).performClick()
            // Each round waits for its own dialog text: first the joined message, then the
            // server's refusal of the used invite.
            waitUntil(done) { ShadowDialog.getLatestDialog()?.window?.decorView?.all()?.any { (it as? TextView)?.text?.toString() == done } == true }
        }
        // The accepted invite made user 1001 a contributor of the jazz magazine on the server.
        assertTrue(magazine("mt-2002-jazz").getAsJsonArray("contributors").has("1001"))
        // An invite the server says can't be used offers no accept, and a dialog tells why.
        val closed = open("magazine/2003-darkroom") { it.window.decorView.all().any { v -> v is InviteSectionView } }
        waitUntil("the reason") { ShadowDialog.getLatestDialog()?.window?.decorView?.all()?.any { (it as? TextView)?.text?.toString() == "This invite has expired" } == true }
        // The expired invite leaves the accept button hidden.
        assertFalse(closed.findViewById<View>(R.id.invite_accept_button).isShown)
    }

    @Test
    fun `a magazine is attached to its topic's board, made when there is none`() {
        val a = open(PICKS)
        // A lambda so each check reads the server's current boards.
        val boards = { server.nav("boards").map { it.asJsonObject } }
        for (topic in listOf("topic/science", "topic/technology")) {
            // Runs for science and then technology; each topic must end up with a board whose
            // rootTopic is that topic and whose magazines include PICKS.
            createMagazineForTopic(a, a.section, topic, null)
            waitUntil("the board of $topic") { boards().any { it["rootTopic"].asJsonObject["remoteid"].asString == topic && it.getAsJsonArray("magazines").has(PICKS) } }
            // peekNextStartedActivity leaves the Intent in the queue; a.started() after it clears
            // the Intent before the next topic's wait.
            waitUntil("the magazine opened") { shadowOf(a).peekNextStartedActivity()?.getStringExtra("sid") == PICKS }
            a.started()
        }
        // After both topics the server holds exactly two boards, so neither call may add a second
        // board for the same topic.
        assertEquals(2, boards().size)
    }

    companion object {
        /**
         * Set only in startServer, hence lateinit; every test in the class uses this one server.
         */
        lateinit var server: FlapStubServer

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
