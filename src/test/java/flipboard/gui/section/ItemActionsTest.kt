/*
 * Exercises the actions under feed items on a running section: the Compose action bar's buttons,
 * the overflow menu, the flip chooser, sharing and attribution. Each is checked against what the
 * stub server records or against the intent it starts. The top-level helpers open a section, find
 * the view that shows an item by flipping through its pages, and read the server's nav records.
 * The Compose rule is empty because the Compose content comes from the activity's own views, and
 * buttons are told apart by where they sit in the window.
 */
package flipboard.gui.section

import android.content.Intent
import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.TabletPostItemView
import flipboard.model.FeedItem
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.FlapStubServer

/** The user's own magazine in the seed: statuses from Mastodon, Bluesky and the app, a post, a section item, a gallery, an ad. */
const val PICKS = "magazine/1001-picks"

/** The app's SectionActivity on [sid] (home when null), once [ready]. */
fun open(sid: String? = null, ready: (SectionActivity) -> Boolean = { it.flipView.pageCount > 1 }): SectionActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), SectionActivity::class.java).putExtra("sid", sid)
    // The wait label names the sid, which is null for home.
    return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get().also { a -> waitUntil("$sid shown") { ready(a) } }
}

/**
 * Parents come before children, so first finds the outermost match.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/**
 * Throws when no TextView has that text, so a bare call doubles as an assertion that the text
 * shows.
 */
fun View.text(s: CharSequence) = all().filterIsInstance<TextView>().first { it.text.toString() == s.toString() }

/** Flips to the page that shows item [id]; its view, the one a tap opens. */
fun SectionActivity.itemView(id: String): View {
    for (p in 0 until flipView.pageCount) {
        flipView.flipTo(p)
        // Idles the main looper after each flip so the page's views exist before the search.
        shadowOf(getMainLooper()).idle()
        // A view matches when its tag is the item with that id and it has a click listener, and
        // the first match in the window is returned.
        window.decorView.all().firstOrNull { (it.tag as? FeedItem)?.id == id && it.hasOnClickListeners() }?.let { return it }
    }
    error("no page shows $id")
}

/**
 * Pops the next intent the activity started, or null when none is left.
 */
fun SectionActivity.started(): Intent = shadowOf(this).nextStartedActivity

fun FlapStubServer.nav(key: String): JsonArray = data().getAsJsonObject("nav").getAsJsonArray(key)

/**
 * JsonArray.contains compares elements, so the string is wrapped in a JsonPrimitive to match.
 */
fun JsonArray.has(value: String) = contains(JsonPrimitive(value))

/** Taps the first link in the text. */
fun TextView.tapLink() = (text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).first().onClick(this) }

/**
 * The cast throws when the latest dialog is not an AlertDialog.
 */
fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

/** Picks [title] in the magazine chooser once it shows. */
fun chooseMagazine(title: String) {
    // The chooser can appear after the tap returns, so this waits for a showing AlertDialog.
    waitUntil("the magazine chooser") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    val list = latestAlert().listView
    // Finds the row whose adapter item equals the title and clicks it by position, without needing
    // its row view.
    list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == title }, 0)
    shadowOf(getMainLooper()).idle()
}

/** The item actions under an item on a page of the running app: the action bar, its overflow menu, the attribution. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class ItemActionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * single fails unless the item's view holds exactly one action bar.
     */
    private fun SectionActivity.bar(id: String) = itemView(id).all().filterIsInstance<ItemActionBar>().single()

    /** The button [desc] of [bar]'s Compose row, or null. */
    private fun ComposeTestRule.button(bar: View, desc: String): SemanticsNodeInteraction? {
        // The bar's top-left corner in window coordinates.
        val (x, y) = IntArray(2).also { bar.getLocationInWindow(it) }
        val nodes = onAllNodesWithContentDescription(desc)
        // Every bar on the page has buttons with the same descriptions, so the node chosen is the
        // first whose non-empty bounds have their centre inside this bar.
        val i = nodes.fetchSemanticsNodes().indexOfFirst {
            val c = it.boundsInWindow.center
            !it.boundsInWindow.isEmpty && c.x.toInt() in x until x + bar.width && c.y.toInt() in y until y + bar.height
        }
        // Null lets a test check that a bar lacks a button.
        return if (i < 0) null else nodes[i]
    }

    /** Taps [id] in the page toolbar's menu (the magazine's cover page has none; p4's page has). */
    private fun SectionActivity.pageMenu(id: Int, flags: Int) =
        itemView("p4").rootView.all().filterIsInstance<FLToolbar>().first().menu.performIdentifierAction(id, flags)

    /**
     * !! fails the test when the bar lacks the button, and idling runs the work the click posted.
     */
    private fun tap(bar: View, desc: String) = compose.button(bar, desc)!!.performClick().also { shadowOf(getMainLooper()).idle() }

    @Test
    fun `like shows the server's count, turns on and is kept by the server`() {
        val bar = open(PICKS).bar("p3")
        val like = bar.all().filterIsInstance<CoreActionsBar>().single().coreActionStates.likeState
        // The starting count comes from the server, so it is waited for before the tap.
        waitUntil("the server's like count") { like.count == 1 }
        tap(bar, "Like")
        // The server keeps p3's likes as a list that must now hold 1001.
        waitUntil("the like kept") { server.data().getAsJsonObject("likes").getAsJsonArray("p3").has("1001") }
        waitUntil("the heart on") { like.selected }
        // The count is the server's 1 plus the new like.
        compose.button(bar, "Like")!!.assert(hasText("2"))

        // Bound again to another item while shown, the bar follows that item's counts.
        val p2 = bar.section!!.findItem("p2")!!
        // Rebinds while the bar is shown, and the same likeState object is then read for p2's
        // counts.
        bar.bind(bar.section!!, p2, bar)
        p2.commentary.setLikes(5, false)
        // The new count reaches the bar through the item's commentary notice, not through another
        // bind.
        p2.notifyCommentaryChanged()
        waitUntil("the new item's count") { like.count == 5 }
    }

    @Test
    fun `comment button opens the item's comments`() {
        val a = open(PICKS)
        tap(a.bar("p3"), "Add a comment")
        val intent = a.started()
        assertEquals("com.flipboard.composeBridge.ComposeBridgeActivity", intent.component?.className)
        assertEquals("p3", intent.getStringExtra("extra_item_id"))
    }

    @Test
    fun `flip an item, the section from the page menu, and an address into a magazine`() {
        val a = open(PICKS)
        tap(a.bar("p3"), "Flip into a magazine")
        chooseMagazine("Saved for Later")
        // Records without an itemId, or with it as JSON null, give null here and do not match.
        waitUntil("the flip") { server.nav("flips").any { it.asJsonObject["itemId"]?.takeUnless { v -> v.isJsonNull }?.asString == "p3" } }
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Flipped into Saved for Later" }

        // The section itself is flipped from the page menu, which again needs a magazine chosen.
        a.pageMenu(R.id.section_flip_into, 0)
        chooseMagazine("Saved for Later")
        // An address is flipped through the same action handler, outside any view.
        ActionHandlers.performFlip(SectionNavArgs(a, a.section, "layout"), FlipTarget.FlipUrlTarget("http://127.0.0.1/x"))
        chooseMagazine("Saved for Later")
        val saved = { server.section("magazine/1001-saved")?.getAsJsonArray("items")?.map { it.asJsonObject["title"]?.asString }.orEmpty() }
        // The magazine's items then include both the section's title and the address as titles.
        waitUntil("section and address flipped") { saved().containsAll(listOf("Alex's Picks", "http://127.0.0.1/x")) }
    }

    @Test
    fun `share an item and the section through the share sheet`() {
        val a = open(PICKS)
        tap(a.bar("p3"), "Share")
        a.pageMenu(R.id.section_share_button, 0)
        // Started intents come back latest first.
        for (link in listOf("://section/magazine%2F1001-picks", "http://127.0.0.1/notes/p3")) {
            val chooser = a.started()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text, text.contains(link))
        }
    }

    @Test
    fun `each service shows its buttons, and a repost and a boost reach the server`() {
        val a = open(PICKS)
        // Lists which of the known buttons each item's bar shows, in this fixed order.
        val shown = { id: String -> listOf("Like", "Favorite", "Share", "Repost", "Boost on Mastodon").filter { compose.button(a.bar(id), it) != null } }
        // Each item's service decides its buttons: p3 shows like and share, p2 like and repost, p1
        // favorite and boost.
        assertEquals(listOf("Like", "Share"), shown("p3"))
        assertEquals(listOf("Like", "Repost"), shown("p2"))
        assertEquals(listOf("Favorite", "Boost on Mastodon"), shown("p1"))
        tap(a.bar("p1"), "Boost on Mastodon")
        waitUntil("the boost") { ShadowToast.getTextOfLatestToast() == "Boosted" }
        tap(a.bar("p2"), "Repost")
        // The boost is also kept as a share, so both social activity ids must be on the server.
        waitUntil("the repost") { server.nav("shares").map { it.asJsonObject["socialActivityId"].asString }.containsAll(listOf("sa-p1", "sa-p2")) }
    }

    @Test
    fun `overflow menu pins, mutes a source with undo, and thanks for feedback`() {
        val a = open(PICKS)
        // Opens p3's overflow menu, taps the action by its text in the dialog, then runs the
        // posted work.
        val menu = { action: String ->
            a.bar("p3").findViewById<View>(R.id.item_action_bar_more_button).performClick()
            ShadowDialog.getLatestDialog().window!!.decorView.text(action).performClick()
            shadowOf(getMainLooper()).idle()
        }
        menu("Pin to top")
        waitUntil("the pin") { server.section(PICKS)["pinnedItemId"]?.asString == "p3" }
        waitUntil("the pin toast") { ShadowToast.getTextOfLatestToast() == "Pinned to the top" }
        menu("Unpin")
        // Unpinning removes the pinned id from the section.
        waitUntil("the unpin") { server.section(PICKS)["pinnedItemId"] == null }

        menu("Mute notes.example.com")
        waitUntil("the mute") { server.nav("mutedDomains").has("notes.example.com") }
        val content = a.findViewById<View>(android.R.id.content)
        // The muted notice is found in the content view, and text throws if it is missing.
        content.text("notes.example.com is muted")
        content.text("Undo").performClick()
        // Undo removes the muted domain, leaving the list empty.
        waitUntil("the undo") { server.nav("mutedDomains").size() == 0 }

        menu("Less like this")
        content.text("Thanks for your feedback")
        // Less like this is sent as feedback of type DISINTEREST.
        waitUntil("the feedback") { server.nav("feedback").any { it.asJsonObject["type"].asString == "DISINTEREST" } }
    }

    @Test
    fun `attribution tells who added the item, and its links open their sections`() {
        val a = open(PICKS)
        val attribution = a.bar("p2").attribution
        assertEquals("Maya Lindqvist", attribution.findViewById<TextView>(R.id.attribution_title).text.toString())
        val subtitle = attribution.findViewById<TextView>(R.id.attribution_subtitle)
        assertEquals("Added to Weekend Reads", subtitle.text.toString())
        // The subtitle needs a LinkMovementMethod for its link to take taps, and the test then
        // taps the span directly.
        assertTrue(subtitle.movementMethod is LinkMovementMethod)
        subtitle.tapLink()
        assertEquals("magazine/42", a.started().getStringExtra("sid"))
        // The face pile opens the profile section of whoever added the item.
        attribution.findViewById<View>(R.id.attribution_face_pile).performClick()
        assertEquals("profile/2001", a.started().getStringExtra("sid"))

        // The tablet's post view: who flipped it into which magazine, linked; a tap on it opens the comments.
        val tablet = TabletPostItemView(a).apply { bind(a.section, a.section, a.section.findItem("p3")) }
        val attributionTablet = tablet.all().filterIsInstance<AttributionTablet>().single()
        val title = attributionTablet.findViewById<TextView>(R.id.attribution_title)
        // The title must name both the person who flipped the item and the magazine.
        assertTrue(title.text.toString(), title.text.contains("Alex Reader") && title.text.contains("Weekend Reads"))
        title.tapLink()
        assertEquals("magazine/42", a.started().getStringExtra("sid"))
        // A tap on the attribution starts the comments with the item's id.
        attributionTablet.performClick()
        assertEquals("p3", a.started().getStringExtra("extra_item_id"))

        // A repost names who shared it, not the original's author.
        val repost = Gson().fromJson("""{"id": "r1", "type": "post", "service": "web", "authorDisplayName": "Ken Ito",
            "refersTo": {"id": "r0", "type": "post", "service": "web", "authorDisplayName": "Rita Gomez"}}""", FeedItem::class.java)
        // The repost is parsed straight from JSON, with refersTo holding the original post.
        val shared = TabletPostItemView(a).apply { bind(a.section, a.section, repost) }
        assertEquals("Ken Ito", shared.findViewById<FLStaticTextView>(R.id.attribution_retweet_author).text.toString())
    }

    @Test
    fun `a status without its quote mark centres its text below the header offset`() {
        val a = open(PICKS)
        // Inflated without a parent and then sized by hand below.
        val status = a.layoutInflater.inflate(R.layout.item_status, null) as StatusItemView
        status.bind(a.section, a.section, a.section.findItem("p3"))
        // Added to the activity so the view is attached while it is measured.
        a.addContentView(status, ViewGroup.LayoutParams(800, 310))
        status.setTopOffset(100)
        status.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(310, View.MeasureSpec.EXACTLY))
        status.layout(0, 0, 800, 310)
        assertEquals(View.GONE, status.findViewById<View>(R.id.status_quotation).visibility)
        // With the quote mark gone, the text must sit at least the top padding plus the 100 offset
        // below the top.
        assertTrue(status.findViewById<View>(R.id.status_text).top >= status.paddingTop + 100)
    }

    companion object {
        /**
         * Started once for the class and stopped after it.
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
