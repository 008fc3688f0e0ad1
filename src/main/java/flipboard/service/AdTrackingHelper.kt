/*
 * Fires ad tracking requests and opens ad links. Every request goes through hit, which runs a GET
 * on an IO thread with one shared OkHttp client, closes the response and drops any error, so
 * tracking never blocks or fails the caller. Impressions also post the Ad on adEventBus, and
 * clicks may also be passed to the ad network's own ad.
 */
package flipboard.service

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.gui.Floater
import flipboard.util.FLLog
import flipboard.model.Ad
import flipboard.toolbox.EventBus
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/** Counts ads: requests each tracking address of an ad event, off the main thread, and tells listeners of each ad shown. */
object AdTrackingHelper {
    enum class MetricType { IMPRESSION, VIEWED, DISPLAY }

    /** An ad ready to show: the ad and, for ads that bring their own, its view. */
    class AdHolder(@JvmField val ad: Ad, @JvmField val adView: View? = null) {
        /** The view that floats over the list for this ad, once one was made. */
        var floater: Floater<out View>? = null
    }

    /** Ad events counted through [AdManager.trackAdEvent]. */
    enum class EventType { IMPRESSION, CLICK }

    /** Ad events counted through [AdManager.trackImpression]. */
    enum class TrackingEvent { IMPRESSION }

    @JvmField
    val log: FLLog = FLLog.create("ads")

    @JvmField
    val adEventBus = EventBus<Ad>()

    /**
     * One client serves every request, so connections and threads are shared instead of made per
     * request.
     */
    private val http = OkHttpClient()

    private fun hit(url: String) {
        // execute blocks, which is why this runs on the IO scheduler; closing the response frees
        // the connection even though the body is never read.
        Completable.fromAction { http.newCall(Request.Builder().url(url).build()).execute().close() }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }

    @JvmStatic
    fun trackDisplay(url: String, adId: String?, isRetry: Boolean, isPrefetch: Boolean) = hit(url)

    /**
     * Appends time_spent, plus items and impressions when given, joined with & when the address
     * already has a query; example: "t?a=1" with 2000 ms and 3 items gives
     * "t?a=1&time_spent=2000&items=3".
     */
    @JvmStatic
    fun trackViewed(url: String, timeSpentMillis: Long, itemsOnPage: Int?, impressions: Int?, fullScreen: Boolean) =
        hit("$url${if ('?' in url) '&' else '?'}time_spent=$timeSpentMillis" + (itemsOnPage?.let { "&items=$it" } ?: "") + (impressions?.let { "&impressions=$it" } ?: ""))

    @JvmStatic
    fun trackImpression(value: String?, type: MetricType, urls: List<String>?, ad: Ad, view: View?) {
        // Each address gets its own request; a null list requests nothing, but the bus still hears
        // of the ad.
        urls?.forEach { hit(it) }
        adEventBus.post(ad)
    }

    /** Counts a tap on an ad: requests each of its click-tracking addresses. */
    @JvmStatic
    fun trackClick(urls: List<String>?, ad: Ad?) {
        log.debug("click on %s", ad?.ad_type)
        urls?.forEach { hit(it) }
    }

    /** Counts a tap on an ad that may come from the ad network, which then counts it too. */
    @JvmStatic
    fun trackClicks(urls: List<String>?, ad: Ad?, networkAd: NativeCustomFormatAd?, assetName: String) {
        trackClick(urls, ad)
        // After the click addresses are requested, the network ad, when present, is told of the
        // tap on the named asset.
        networkAd?.performClick(assetName)
    }

    /** Requests an ad's metric address (e.g. expand or collapse of an MRAID ad), if it has one. */
    @JvmStatic
    fun trackMetric(url: String?, ad: Ad?, isHomeScreen: Boolean, isAffinityAd: Boolean) {
        url?.let { hit(it) }
    }

    /** Opens a link of an ad: a section link ("section:<id>") in the app, any other in the browser. */
    @JvmStatic
    fun openAdLink(activity: FlipboardActivity, section: Section?, ad: Ad?, url: String) {
        // Example: "section:abc" opens section abc in the app, with the current section's id as
        // the source; any other address becomes a view intent.
        val intent = if (url.startsWith(SECTION_LINK)) {
            SectionActivity.createIntent(activity, url.removePrefix(SECTION_LINK), "ad", section?.remoteId)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        // When no app can handle the intent, the failure is only logged, so an unopenable link
        // does not crash the screen.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            log.debug("nothing opens %s", url)
        }
    }

    /** Opens where an ad's button leads (see [openAdLink]). */
    @JvmStatic
    fun openClickUrl(activity: FlipboardActivity, section: Section?, ad: Ad?, clickUrl: String?) {
        clickUrl?.let { openAdLink(activity, section, ad, it) }
    }

    /**
     * The prefix that openAdLink matches and strips.
     */
    private const val SECTION_LINK = "section:"
}
