/*
 * These tests check SectionActivity against the server started for the class: loading and template
 * layout of the home section, flipping and usage tracking, which view each item type gets, the
 * header toolbar's menu, hiding and muting, and empty and failing sections. start builds the
 * activity with an optional "sid" extra and runs it to resume. page() treats the flip view's first
 * child as the current page, and hosts() and shownIds() read that page's item views and items.
 * Loading and user actions update the page asynchronously, so most checks poll, and texts()
 * collects the shown text a reader would see.
 */
package flipboard.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import flipboard.core.R
import flipboard.gui.NoContentView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.NoContentSectionView
import flipboard.gui.section.SectionPageView
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.FlaggedItemViewHolder
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.PhonePostItemView
import flipboard.gui.section.item.PostItemHost
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.service.FlipboardManager
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import io.reactivex.rxjava3.plugins.RxJavaPlugins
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    /**
     * With a null id no "sid" extra is added, so the activity opens its default section; the
     * header test expects that section to be titled For You.
     */
    private fun start(sectionId: String? = null): ActivityController<SectionActivity> {
        val intent = Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), SectionActivity::class.java)
        sectionId?.let { intent.putExtra("sid", it) }
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
    }

    /**
     * The cast throws if the first child is not a SectionPageView; NoContentSectionView pages also
     * pass through it.
     */
    private fun SectionActivity.page() = flipView.getChildAt(0) as SectionPageView

    private fun SectionActivity.hosts() = page().children.filterIsInstance<PostItemHost>().toList()

    /** The items a page counts as shown: a list stands for the items it refers to. */
    private fun SectionActivity.shownIds() =
        page().getItems().flatMap { if (it.isType("list")) it.referredByItems.orEmpty() else listOf(it) }.mapNotNull { it.id }

    /**
     * More than one page makes sure that flipNext and flipTo(1) below have a page to move to.
     */
    private fun SectionActivity.awaitPages() = waitUntil("pages") { flipView.pageCount > 1 }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { view.isShown && it.isNotBlank() })
        is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    @Test
    fun `the home section loads behind a loading page and is laid out by the server's templates`() {
        val activity = start("home").get()
        // childCount > 0 only means some page view exists; the next line checks that it is the
        // loading page, shown before the feed's pages arrive.
        waitUntil("the first page") { activity.flipView.childCount > 0 }
        assertTrue(activity.page() is NoContentSectionView)
        activity.awaitPages()
        assertEquals("home", activity.section.remoteId)
        assertTrue(texts(activity.page()).contains("The Quiet Revival of City Gardens"))
        // These are the template names the manager holds; every non-ad page must use one of them.
        val templates = FlipboardManager.instance.sectionTemplates.map { it.name }.toSet()
        // Each index is flipped to in turn so that page() returns that page's view, whose group
        // records the template and the items placed on it.
        val pages = (0 until activity.flipView.pageCount).map { index ->
            activity.flipView.flipTo(index)
            activity.page().getGroup()
        }
        // A page whose group has an ad passes whatever its template is.
        assertTrue(pages.all { it.template.name in templates || it.ad != null })
        // Every item of the feed is on some page (a franchise's children on its own pages).
        val shown = pages.flatMap { page -> page.items.flatMap { listOf(it) + it.items.orEmpty().filter { _ -> it.isType("group") } } }.mapNotNull { it.id }
        // Group items are left out of the expected ids because their children stand for them on
        // the pages.
        assertTrue(shown.containsAll(activity.section.items.filterNot { it.isType("group") }.mapNotNull { it.id }))
    }

    @Test
    fun `flipping shows the next page, tracks what each shown page holds and maps each item to its view`() {
        val activity = start("home").get()
        activity.awaitPages()
        val first = activity.shownIds()
        // Tracking happens after the page shows, so it is polled.
        waitUntil("the first page's items tracked") { activity.usageTracker.getShownItemIds().containsAll(first) }
        // flipNext returns whether the flip view moved.
        assertTrue(activity.flipView.flipNext())
        assertEquals(1, activity.flipView.currentIndex)
        // A page's holders are paired with its items by position, so its first item is tracked for sure.
        val second = activity.shownIds().take(1)
        // At least one id on the second page must be new, so the tracking wait below is not
        // satisfied by the first page alone.
        assertFalse(first.containsAll(second))
        waitUntil("the second page's items tracked") { activity.usageTracker.getShownItemIds().containsAll(second) }

        // putIfAbsent keeps the first view class seen for each item type, so a later page with a
        // different view for that type does not replace it.
        val views = mutableMapOf<String, Class<*>>()
        for (index in 0 until activity.flipView.pageCount) {
            activity.flipView.flipTo(index)
            // Pages whose group has an ad are skipped; an item with a null type adds nothing.
            if (activity.page().getGroup().ad == null) activity.hosts().forEach { host -> host.item?.type?.let { views.putIfAbsent(it, host.javaClass) } }
        }
        assertEquals(StatusItemView::class.java, views["status"])
        assertEquals(PhonePostItemView::class.java, views["post"])
        assertEquals(AudioView::class.java, views["audio"])
        assertEquals(AlbumItemView::class.java, views["album"])
        assertEquals(ImageItemViewPhone::class.java, views["image"])
        assertEquals(ListItemView::class.java, views["list"])
        assertEquals(SectionLinkItemView::class.java, views["section"])
        assertEquals(ActivityItemView::class.java, views["activity"])
    }

    @Test
    fun `the page header shows the section and its menu shares it and goes back to the top`() {
        val activity = start().get()
        activity.awaitPages()
        // The header is read on the page at index 1.
        activity.flipView.flipTo(1)
        val toolbar = activity.page().getHeaderView()!!.toolbar as FLToolbar
        assertTrue(texts(toolbar).contains("For You"))
        // Menu actions are triggered directly by their ids instead of by tapping the toolbar.
        toolbar.menu.performIdentifierAction(R.id.section_share_button, 0)
        // nextStartedActivity removes the started intent from the queue; a share must start a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        toolbar.menu.performIdentifierAction(R.id.section_to_top, 0)
        // Going back to the top takes effect at once: the index is 0 right after the action, with
        // no wait.
        assertEquals(0, activity.flipView.currentIndex)
    }

    @Test
    fun `a hidden item and a muted source leave the live page and an unmuted one comes back`() {
        val activity = start("home").get()
        activity.awaitPages()
        val user = FlipboardManager.instance.user
        // The destructuring throws unless the current page has at least two items with titles;
        // both come from laid-out hosts.
        val (hidden, muted) = activity.hosts().mapNotNull { it.item }.filter { it.title != null }.take(2)
        user.hideItem(hidden, R.string.story_hidden_label_title)
        // Hiding replaces the item's text with a placeholder labelled by the string passed to
        // hideItem.
        waitUntil("the hidden item's placeholder") { texts(activity.page()).contains(activity.getString(R.string.story_hidden_label_title)) }
        assertFalse(texts(activity.page()).contains(hidden.title))

        user.setSourceMuted(muted, true)
        // Muting leaves no label to look for, so only the title's absence is checked.
        waitUntil("the muted source's placeholder") { !texts(activity.page()).contains(muted.title) }
        user.setSourceMuted(muted, false)
        waitUntil("the unmuted item") { texts(activity.page()).contains(muted.title) }
        // Unmuted again, the page keeps it.
        var error: Throwable? = null
        // Rx errors that reach RxJavaPlugins go to this handler instead of being rethrown, so any
        // error raised by a repeated unmute is captured and asserted null.
        RxJavaPlugins.setErrorHandler { error = it }
        try {
            user.setSourceMuted(muted, false)
            // idle runs everything posted to the main looper, so the page has reacted to the
            // repeated unmute before the assertions.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // reset runs in finally so the custom handler cannot leak into later tests.
            RxJavaPlugins.reset()
        }
        assertEquals(null, error)
        assertTrue(texts(activity.page()).contains(muted.title))
    }

    @Test
    fun `an empty section shows its no-content page and a failing one says why`() {
        val empty = start("empty/quiet").get()
        waitUntil("the empty section") { empty.flipView.childCount > 0 && empty.page().children.filterIsInstance<NoContentView>().any { !texts(it).isEmpty() } }
        // Exactly one page: the no-content page alone stands for the empty section.
        assertEquals(1, empty.flipView.pageCount)

        val failing = start("missing/section").get()
        // The failure is reported by a toast that appears after the load fails, so it is polled.
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unknown section: missing/section", ShadowToast.getTextOfLatestToast())
        // After the failure the loading page is still the current page.
        assertTrue(failing.page() is NoContentSectionView)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = StubServer.stop()
    }
}
