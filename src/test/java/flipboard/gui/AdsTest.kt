/*
 * Drives the app's ad views under Robolectric against a stub server that records every ad-tracking
 * hit. The tests check which views show ads, which events they report, and how MRAID and floating
 * video ads lay themselves out. Most tests open a section, flip its pages through the page helper
 * and then wait on tracking counts read from the server. The server is started once for the class
 * and keeps its records across tests. Each test therefore reads a baseline count first and waits
 * for baseline plus n, not an absolute number.
 */
package flipboard.gui

import android.app.Instrumentation.ActivityMonitor
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import flipboard.activities.ExploreActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.SectionPageView
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.item.*
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.testing.StubServer
import flipboard.testing.waitUntil
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FlapStubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Waits for more than two pages so that index 2, where the page ad is expected, exists before
     * any test flips to it.
     */
    private fun section(sid: String = "home"): SectionActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SectionActivity::class.java).putExtra("sid", sid)
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get().also { a -> waitUntil("pages") { a.flipView.pageCount > 2 } }
    }
    /**
     * The flip is not finished when flipTo returns, so this waits until the flip view reports the
     * index, then takes its first child as that page.
     */
    private fun SectionActivity.page(index: Int): SectionPageView {
        flipView.flipTo(index)
        waitUntil("page $index") { flipView.currentIndex == index }
        return flipView.getChildAt(0) as SectionPageView
    }
    /**
     * Flattens the tree depth-first with each parent before its children, so a search with first
     * finds the outermost match.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())
    // The server records hits on its own thread, holding its lock.
    private fun hits() = synchronized(server) { server.data().getAsJsonArray("adTracking").map { it.asJsonObject } }
    private fun count(ad: String, event: String) = hits().count { it["ad"].asString == ad && it["event"].asString == event }
    /**
     * Waits for at least n rather than exactly n, so hits that arrive later from earlier activity
     * cannot fail the wait.
     */
    private fun awaitCount(ad: String, event: String, n: Int) = waitUntil("$n $event of $ad") { count(ad, event) >= n }
    /**
     * Because views lists parents first, this clicks the outermost clickable view whose subtree
     * holds a TextView with exactly that text, and throws if none does.
     */
    private fun tap(root: View, text: String) = views(root).first { it.hasOnClickListeners() && views(it).any { t -> t is TextView && t.text == text } }.performClick()

    @Test
    fun `a section's pages hold its page ad at its index and each ad item in the view of its kind`() {
        val activity = section()
        val pages = (0 until activity.flipView.pageCount).map { activity.page(it) }
        // Index 2 must be the first page whose group carries a page ad.
        assertEquals(2, pages.indexOfFirst { it.getGroup().ad != null })
        assertTrue(views(pages[2]).any { it is TextView && it.text == "Travel light this summer" })
        // Keys each item host by its item type; a later host of the same type replaces an earlier
        // one.
        val hosts = pages.flatMap { it.children.filterIsInstance<PostItemHost>().toList() }.associateBy { it.item?.type }
        assertEquals(NativeAdItemView::class.java, hosts["nativeAd"]!!.javaClass)
        assertEquals(VideoAdItemView::class.java, hosts["videoAd"]!!.javaClass)
        val mraid = hosts["mraid"] as MraidAdItemView
        // The item's ad holder must point back at the very view that shows it.
        assertSame(mraid.item!!.adHolder!!.adView, mraid)
        assertEquals(activity.getColor(R.color.ad_light_background), (mraid.background as ColorDrawable).color)
        // Hidden by the user, that ad gives way to the hidden-item placeholder on its page.
        val group = pages.first { it.children.contains(mraid) }.getGroup()
        // Rebuilds the same group with the ad's id in the hidden set, the argument that turns the
        // ad into the placeholder.
        val hidden = SectionViewAdapter.createPage(activity, activity.section, null, group, false, setOf(mraid.item!!.id!!), View.OnClickListener {}, {}, null, "test")
        assertTrue(hidden.children.none { it is MraidAdItemView })
        val tech = section("topic/technology")
        assertTrue((0 until tech.flipView.pageCount).any { i -> tech.page(i).children.any { it is MraidAdxItemView } })
    }

    @Test
    fun `an ad page counts its impression once and its viewed time each time it closes`() {
        val activity = section()
        val ad = "home-page-1"
        // Baselines are read before the flip, since earlier tests in the class may already have
        // shown this ad.
        val (shown, viewed) = count(ad, "impression") to count(ad, "viewed")
        activity.page(2)
        awaitCount(ad, "impression", shown + 1)
        activity.page(3)
        awaitCount(ad, "viewed", viewed + 1)
        // Returning to the ad page must not add a second impression, while leaving it again adds a
        // second viewed event.
        activity.page(2)
        activity.page(1)
        awaitCount(ad, "viewed", viewed + 2)
        assertEquals(shown + 1, count(ad, "impression"))
        // The newest record for this ad is the last viewed event, and it carries the time spent.
        assertTrue(hits().last { it["ad"].asString == ad }.has("time_spent"))
    }

    @Test
    fun `an ad button tap counts the click, then opens its address or plays the video`() {
        val activity = section()
        val page = activity.page(2)
        val clicks = count("home-page-1", "click")
        tap(page, "Learn more")
        assertEquals("http://127.0.0.1/ads/home-page-1/landing", shadowOf(activity).nextStartedActivity.dataString)
        tap(page, "Watch")
        val video = shadowOf(activity).nextStartedActivity
        assertEquals("http://127.0.0.1/ads/home-page-1/video.mp4" to "video/*", video.dataString to video.type)
        awaitCount("home-page-1", "click", clicks + 2)
    }

    @Test
    fun `a button click is counted before its action, also when it leads nowhere`() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val group = AdButtonGroup(activity, null)
        activity.setContentView(group)
        group.setVideoInfo(Gson().fromJson("""{"video_info":{}}""", Ad::class.java))
        // Three buttons: one with a click address, one marked as video, and one with neither,
        // which must still count its click.
        val buttons = Gson().fromJson("""{"buttons":[{"text":"Open","click_url":"http://127.0.0.1/x"},{"text":"Play","video_supported":true},{"text":"Nowhere"}]}""", Ad.ButtonInfo::class.java)
        // Every tap reports to this tracking address under ad t, so the counts below are read for
        // t.
        group.updateButtons(null, buttons, listOf(server.baseUrl() + "v1/ads/track?ad=t&event=click"))
        var clicksAtStart = -1
        // The monitor runs as an activity starts and records the click count at that moment;
        // returning null lets the start go ahead unchanged.
        InstrumentationRegistry.getInstrumentation().addMonitor(object : ActivityMonitor() {
            override fun onStartActivity(intent: Intent?): android.app.Instrumentation.ActivityResult? = null.also { clicksAtStart = count("t", "click") }
        })
        // With IO work on the calling thread, each tracking request finishes inside its tap, so
        // the monitor sees an exact count; the reset in finally gives later tests the real
        // scheduler back.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            listOf("Open", "Play", "Nowhere").forEach { tap(group, it) }
        } finally {
            RxJavaPlugins.reset()
        }
        // One click was already counted when Open's activity started, so the report comes before
        // the action.
        assertEquals(1, clicksAtStart)
        assertEquals(3, count("t", "click"))
        assertEquals("http://127.0.0.1/x", shadowOf(activity).nextStartedActivity.dataString)
        // After Open's intent the queue is empty: no other button here started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun `an MRAID ad is scaled to fit, loads its script, handles its requests and counts them`() {
        val activity = section()
        val ad = "home-mraid-1"
        val shown = count(ad, "impression")
        val host = activity.page(4).children.filterIsInstance<MraidAdItemView>().single()
        val mraid = host.findViewById<MraidView>(R.id.homescreen_mraid_ad_container)
        val box = mraid.parent as View
        assertTrue(mraid.scaleX < 1f && mraid.scaleY == mraid.scaleX)
        // The scaled width must fit inside the parent's width less its side padding.
        assertTrue(mraid.layoutParams.width * mraid.scaleX <= box.width - box.paddingLeft - box.paddingRight)
        assertEquals(host.item!!.script, shadowOf(mraid.webView).lastLoadDataWithBaseURL.data)
        awaitCount(ad, "impression", shown + 1)

        val clicks = count(ad, "click")
        val client = shadowOf(mraid.webView).webViewClient
        // Feeds a URL to the WebView client as the ad's page would, asserts the client handled it,
        // and returns the intent it started, if any.
        fun request(url: String): Intent? {
            @Suppress("DEPRECATION") assertTrue(client.shouldOverrideUrlLoading(mraid.webView, url))
            return shadowOf(activity).nextStartedActivity
        }
        // The target travels percent-encoded in the url parameter and arrives decoded in the
        // started intent's data.
        assertEquals("http://127.0.0.1/ads/home-mraid-1/landing", request("mraid://open?url=http%3A%2F%2F127.0.0.1%2Fads%2Fhome-mraid-1%2Flanding")?.dataString)
        assertEquals(Intent.ACTION_DIAL, request("tel:+15550100")?.action)
        assertEquals(Intent.ACTION_SENDTO, request("sms:+15550100")?.action)
        assertEquals("video/*", request("mraid://playVideo?url=http%3A%2F%2F127.0.0.1%2Fv.mp4")?.type)
        // Each of the four handled requests counts as one click.
        awaitCount(ad, "click", clicks + 4)

        val (expands, collapses) = count(ad, "expand") to count(ad, "collapse")
        request("mraid://expand")
        awaitCount(ad, "expand", expands + 1)
        // Back first collapses the expanded ad, and the activity must stay open.
        activity.onBackPressedDispatcher.onBackPressed()
        awaitCount(ad, "collapse", collapses + 1)
        assertFalse(mraid.isExpanded || activity.isFinishing)

        val viewed = count(ad, "viewed")
        activity.page(5)
        awaitCount(ad, "viewed", viewed + 1)
    }

    @Test
    fun `MRAID scaling - width fit, never enlarged, height fit under a cap, 1x1 fills unpadded`() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        fun ad(w: Int, h: Int) = Gson().fromJson("""{"type":"mraid","size":{"width":$w,"height":$h}}""", FeedItem::class.java)
        fun measure(w: Int, h: Int, maxHeight: Int? = null, height: Int = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)): List<Number> {
            // The second ad's 5 by 5 size must not replace the first: every expected value below
            // is computed from the first size.
            val view = MraidAdView(activity, maxHeight).apply { setAd(ad(w, h)); setAd(ad(5, 5)) }
            view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), height)
            val mraid = view.findViewById<View>(R.id.homescreen_mraid_ad_container)
            // Returns the scale, the whole view's measured height, the ad view's unscaled width
            // and the side padding.
            return listOf(mraid.scaleX, view.measuredHeight, mraid.measuredWidth, view.paddingLeft)
        }
        // The room is 400 less two paddings of 32, so 336; 336 / 600 gives 0.56, and 100 × 0.56 =
        // 56 plus 40 of extra height makes 96.
        assertEquals(listOf(0.56f, 96, 600, 32), measure(600, 100))
        // 336 / 100 would enlarge the ad, so the scale stays 1 and the height is 50 + 40.
        assertEquals(listOf(1f, 90, 100, 32), measure(100, 50))
        // Fitting the width would give 1.12, capped at 1, but the height cap leaves 100 − 40 = 60
        // for the ad's 250, and 60 / 250 is 0.24.
        assertEquals(listOf(0.24f, 100, 300, 32), measure(300, 250, maxHeight = 100))
        // A 1 by 1 ad takes the exact height, drops the padding and fills all 400 of the width.
        assertEquals(listOf(1f, 300, 400, 0), measure(1, 1, height = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY)))
        // A portrait ad a little wider than the room in a tall box is fitted by its width.
        assertEquals(0.96f, measure(350, 600, height = MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))[0])
    }

    @Test
    fun `a floating video ad follows its row, pins at the top, and once closed the guide reloads`() {
        val shown = count("explore-vast-1", "impression")
        val explore = Robolectric.buildActivity(ExploreActivity::class.java).setup().get()
        val container = explore.contentView.getChildAt(0) as FrameLayout
        val list = container.getChildAt(0) as RecyclerView
        waitUntil("the floating ad") { container.childCount == 2 && list.childCount > 2 && list.getChildAt(1).height > 0 }
        val floater = container.getChildAt(1) as PersistentVideoAdView
        val row = list.getChildAt(1)
        // Before any scroll, the floater's offset equals the top of row 1, the row it follows.
        waitUntil("the floater on its row") { floater.isShown && floater.translationY == row.top.toFloat() }
        awaitCount("explore-vast-1", "impression", shown + 1)
        list.scrollBy(0, 30)
        assertEquals(row.top.toFloat(), floater.translationY)
        list.scrollBy(0, 1000)
        val collapse = explore.resources.getDimension(R.dimen.ad_floater_collapse_distance)
        // Scrolled far past its row, the floater stops at minus the collapse distance and stays
        // shown, raised above the list.
        assertEquals(-collapse, floater.translationY)
        assertTrue(floater.isShown && floater.elevation > 0f)

        // The last adapter of the concat adapter holds the guide's groups, and its change events
        // reveal the reload.
        val groups = (list.adapter as ConcatAdapter).adapters.last()
        var changes = 0
        groups.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { changes++ }
        })
        floater.findViewById<View>(R.id.ad_close).performClick()
        // Advances the main looper by 400 ms so the delayed work posted by the close runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Two change events and four groups mark the guide as reloaded once the ad is gone.
        waitUntil("the guide reloaded") { changes >= 2 && groups.itemCount == 4 }
        assertEquals(null, floater.parent)
        assertEquals(1, container.childCount)
    }

    companion object {
        private lateinit var server: FlapStubServer
        @BeforeClass @JvmStatic fun startServer() { server = StubServer.start() }
        @AfterClass @JvmStatic fun stopServer() = StubServer.stop()
    }
}
