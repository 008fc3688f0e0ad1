/*
 * Exercises magazine info, a section cover overlay, pull to refresh and the confirm-email header
 * in a SectionActivity under Robolectric. Tests click plain Views and also act on Compose nodes
 * through an empty compose rule. open builds the activity for a section id and waits until it has
 * more than one page. tap waits for a clickable node with the given text and clicks the first one.
 * Results are read from the JSON that the shared FlapStubServer keeps, through magazine and
 * server.section. The class-wide qualifier gives a tall screen, and one test overrides it with a
 * small one.
 */
package flipboard.gui.section

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent.*
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.google.gson.JsonParser
import flipboard.activities.MagazineEditorActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.*
import flipboard.gui.section.header.ConfirmEmailHeaderView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.FlapStubServer

/** Magazine info, carousel cover, pull to refresh, confirm-email header. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PageExtrasTest {
    /**
     * An empty compose rule launches nothing; it only lets the test find and drive Compose nodes
     * in whatever the activity and its dialogs show.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits for a second page, so every test starts only after the first page is laid out.
     */
    private fun open(sid: String) = Robolectric.buildActivity(SectionActivity::class.java,
        SectionActivity.createIntent(getApplicationContext(), sid, "t")).setup().get().also { a ->
        waitUntil(sid) { a.flipView.pageCount > 1 }
    }

    private fun tap(text: String) {
        // Both matchers must hold, so a label with the same text but no click action is not
        // tapped.
        val node = hasText(text) and hasClickAction()
        // fetchSemanticsNodes returns an empty list instead of failing, which lets waitUntil poll;
        // onFirst picks the first node when several match.
        waitUntil(text) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onFirst().performClick()
    }

    /**
     * Finds the magazine by sectionId in the server's nav magazines; first throws if it is absent.
     */
    private fun magazine(id: String) = server.data()["nav"].asJsonObject["magazines"].asJsonArray
        .map { it.asJsonObject }.first { it["sectionId"].asString == id }

    @Test
    fun `the masthead's sheet opens magazine info with notifications, profile, leave, follow`() {
        val activity = open("magazine/42")
        activity.flipView.flipNext()
        (activity.flipView.findViewById<View>(R.id.header_title).parent as View).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.section_content_guide_header_options).performClick()
        (popup().contentView as ListView).performItemClick(null, 0, 0) // "Magazine info"
        // The switch is the only toggleable node; turning it off must store false for user 1001
        // under the server's sectionSwitcher notifications.
        compose.onNode(isToggleable()).performClick()
        waitUntil("notifications off") { "\"notifications\":{\"1001\":false}" in server.data()["sectionSwitcher"].toString() }
        tap("Alex Reader")
        // Tapping the contributor's name opens their profile section, profile/1001.
        assertEquals("profile/1001", shadowOf(activity).nextStartedActivity.getStringExtra("sid"))
        tap("Leave")
        // Leave opens a confirmation, and its "Leave magazine" button does the leaving.
        tap("Leave magazine")
        // Afterwards only contributor 2001 is left, so 1001 was removed.
        waitUntil("left") { magazine("magazine/42").getAsJsonArray("contributors").map { it.asString } == listOf("2001") }
        // "Following" turns into "Follow" once tapped, so the two taps unfollow and then follow
        // again; each is checked on the server's followed flag.
        tap("Following")
        waitUntil("unfollowed") { !server.section("magazine/42")["followed"].asBoolean }
        tap("Follow")
        waitUntil("followed") { server.section("magazine/42")["followed"].asBoolean }
    }

    /**
     * This test alone runs on a small 320 by 470 dp screen.
     */
    @Test @Config(qualifiers = "w320dp-h470dp")
    fun `a magazine owner edits, shares and removes a contributor`() {
        val activity = open("home")
        // With 2002 added the magazine has one more contributor; the last check expects 1 to
        // remain after one removal.
        magazine("magazine/1001-saved").getAsJsonArray("contributors").add("2002")
        // Shows the info dialog directly for the user's own magazine, without going through any
        // menu.
        MagazineInfoDialogFragment.create(Section("magazine/1001-saved")).show(activity.supportFragmentManager, "info")
        tap("Edit")
        assertEquals(MagazineEditorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        tap("Share")
        // Share starts a chooser, so the text is read from the Intent inside EXTRA_INTENT: the
        // title, a space, then the magazine's address.
        assertEquals("Saved for Later http://127.0.0.1/m/saved-for-later", shadowOf(activity).nextStartedActivity
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // After the first tap two nodes read "Edit"; index 1 clicks the second one.
        compose.onAllNodesWithText("Edit")[1].performClick()
        // Scrolls the list until a node described as "Remove" exists, since on the small screen it
        // may be off view.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("Remove"))
        compose.onNode(hasContentDescription("Remove")).performClick()
        // The text "Remove" then confirms the removal in the prompt.
        tap("Remove")
        waitUntil("removed") { magazine("magazine/1001-saved").getAsJsonArray("contributors").size() == 1 }
    }

    @Test
    fun `a carousel cover shows logo and hint and hides a dynamic feed for good`() {
        val activity = open("home")
        // The overlay is built by hand and attached to the decor view; isShown is false for a view
        // that is not in a window.
        val cover = SectionCoverOverlayView(activity)
        (activity.window.decorView as ViewGroup).addView(cover)
        cover.bindSection(activity.section, true)
        val action = cover.findViewById<View>(R.id.page_overlay_action_button)
        assertTrue(cover.findViewById<View>(R.id.page_overlay_logo).isShown && action.isShown)
        // Becoming active shows the personalize hint as a popup window.
        cover.onActiveChanged(true)
        assertEquals(activity.getString(R.string.personalize_hint), (popup().contentView as TextView).text.toString())

        // Adds a followed dynamic feed to the server's sections so that fetchSectionPage can load
        // it.
        server.data().getAsJsonArray("sections").add(JsonParser.parseString(
            """{"remoteId":"feed/picks","title":"Picks","feedType":"dynamic","dynamicFeed":true,"followed":true}"""))
        cover.bindSection(FlipboardManager.instance.flapClient.fetchSectionPage("feed/picks", null).section, false)
        // action was looked up before the second bind and is clicked after it, so the overlay must
        // keep the same button view.
        action.performClick()
        (popup().contentView as ListView).performItemClick(null, 0, 0)
        // The first entry of the action menu hides the feed: it is unfollowed and becomes the only
        // entry in hiddenSections.
        waitUntil("hidden") { !server.section("feed/picks")["followed"].asBoolean }
        assertEquals("[\"feed/picks\"]", server.data().getAsJsonObject("sectionSwitcher")["hiddenSections"].toString())
    }

    /**
     * Robolectric tracks the latest popup for the whole application, so this finds popups from the
     * activity, the overlay or a dialog alike.
     */
    private fun popup() = shadowOf(getApplicationContext<android.app.Application>()).latestPopupWindow

    @Test
    fun `pulling down the first page shows the refresh page and letting go reloads`() {
        val activity = open("home")
        // Puts a new item first on the server, so a reload can be told apart from the page already
        // shown.
        server.section("home").getAsJsonArray("items").asList().add(0, JsonParser.parseString("""{"id":"fresh","type":"post"}"""))
        val text = activity.findViewById<TextView>(R.id.pull_to_refresh_text)
        // All touches are at x 300 with a down time and event time of 0; only y and the action
        // change.
        fun touch(action: Int, y: Float) = activity.flipView.dispatchTouchEvent(obtain(0, 0, action, 300f, y, 0))
        touch(ACTION_DOWN, 200f)
        // A 60 px pull, from 200 to 260, shows the prompt text and makes it visible.
        touch(ACTION_MOVE, 260f)
        assertEquals("Flip down to refresh" to true, text.text.toString() to text.isShown)
        // Pulling to 500, 300 px from the start, passes the release point and changes the text.
        touch(ACTION_MOVE, 500f)
        assertEquals("Release to refresh", text.text.toString())
        touch(ACTION_UP, 500f)
        // Letting go reloads the section, and the new first item "fresh" shows the data came back
        // from the server.
        waitUntil("reloaded") { activity.section.items.firstOrNull()?.id == "fresh" }
        assertFalse(text.isShown)
    }

    @Test
    fun `the confirm-email header shows the server error or the sent-mail dialog`() {
        // emailVerified is false while the activity opens so the header is shown, then it is set
        // back to true.
        server.data().getAsJsonObject("user").addProperty("emailVerified", false)
        val activity = open("home")
        server.data().getAsJsonObject("user").addProperty("emailVerified", true)
        val header = activity.findViewById<ConfirmEmailHeaderView>(R.id.confirm_email_header)
        val email = header.findViewById<TextView>(R.id.confirm_email_user_email)
        val confirm = header.findViewById<View>(R.id.confirm_email_confirm_button)
        assertEquals("alex@example.com", email.text.toString())

        // The server answers this address with an error, and its message is shown in a dialog.
        email.text = "maya@example.com"
        confirm.performClick()
        assertEquals("That email address belongs to another account.", dialogMessage())

        email.text = "new@example.com"
        confirm.performClick()
        // A free address is saved as the user's email and answered with the follow-up prompt that
        // names it.
        assertEquals(activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, "new@example.com"), dialogMessage())
        assertEquals("new@example.com", server.data().getAsJsonObject("user")["email"].asString)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the positive button posted before the started
        // Intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The started Intent must carry a selector whose single category is APP_EMAIL.
        assertEquals(Intent.CATEGORY_APP_EMAIL, shadowOf(activity).nextStartedActivity.selector?.categories?.single())
    }

    private fun dialogMessage(): String {
        // Remembers the dialog that was showing before the click, so a stale dialog from the step
        // before is never read.
        val shown = ShadowDialog.getLatestDialog()
        // Waits for a different dialog that has a message view; a dialog without one does not
        // count.
        waitUntil("dialog") { ShadowDialog.getLatestDialog().let { it !== shown && it.findViewById<TextView>(android.R.id.message) != null } }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    companion object {
        /**
         * Set in start before any test runs; every test in the class shares this one server.
         */
        lateinit var server: FlapStubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer.start() }
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }
}
