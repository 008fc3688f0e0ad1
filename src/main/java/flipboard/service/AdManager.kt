/*
 * Loads a section's ads and places them. fetchAds calls the server; loadAds runs that call on an
 * IO thread, builds holders on the main thread and stores them in ads. withAdItems and withAdPages
 * then splice item ads and page ads into lists by position, and showFloatingAds hands video ads to
 * floaters. Placed items and built ad pages are remembered per holder, so repeated calls skip or
 * reuse them. Impressions pass through a once-per-ad check and an app-wide counter.
 */
package flipboard.service

import android.content.Context
import android.view.View
import flipboard.gui.FloaterManager
import flipboard.gui.section.Group
import flipboard.gui.section.SectionGroupBuilder
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.MraidAdxItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import tracking.MraidSession
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger

/**
 * The ads of one section. The server sends them with the section's ads call; each is one of:
 * - a page ad (`ad_type` "page"): a flip page of its own at page index `position` ([withAdPages]);
 * - a floating video ad (`ad_type` "vast" or "dfp_persistent_video"): a view that floats over a list's row
 *   `position` ([showFloatingAds]);
 * - any other: its item (a native, MRAID, MRAID AdX or video ad item) goes into the feed at item index `position`
 *   ([withAdItems]).
 * Impressions, clicks and other ad events are requested at the ad's tracking addresses through [AdTrackingHelper].
 */
class AdManager(val context: Context, val section: Section) {
    /** Whether ads use the older layouts. */
    var isLegacyLayout = false

    /** False while a floating view took the last video ad; true when the ad was left to the page. */
    var vastWillShow = true

    /** Runs when the feed should reload (e.g. once the user dismissed the floating ads). */
    var onRefreshFeed: (() -> Unit)? = null

    /** The ads last loaded, with their views. */
    var ads: List<AdTrackingHelper.AdHolder> = emptyList()
        /**
         * Only loadAds assigns the list, so readers see the last loaded set.
         */
        private set

    /**
     * The list is nullable, and fetchAds turns a null into an empty list.
     */
    private class AdsResponse(val ads: List<Ad>?)

    /** Asks the server for the section's ads; blocks, so call it off the main thread. */
    fun fetchAds(): List<Ad> {
        /**
         * The remote id is URL-encoded so that characters such as & or spaces cannot break the
         * query.
         */
        val path = "v1/ads?section=" + URLEncoder.encode(section.remoteId, "UTF-8")
        val response: AdsResponse = FlipboardManager.instance.flapClient.get(path, AdsResponse::class.java)
        return response.ads.orEmpty()
    }

    /** Loads the section's ads and, on the main thread, makes the views of those that bring their own. */
    fun loadAds(): Single<List<AdTrackingHelper.AdHolder>> =
        Single.fromCallable { fetchAds() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { list -> list.map { prepare(it) } }
            .doOnSuccess { ads = it }

    /** The holder of [ad]; an MRAID ad item gets its view here, which the page takes from the item's holder. */
    fun prepare(ad: Ad): AdTrackingHelper.AdHolder {
        val item = ad.item
        // The AdX check comes first, so an item flagged as both kinds gets the AdX view; every
        // other ad gets no view.
        val adView: View? = when {
            item == null -> null
            item.isMraidAdx -> MraidAdxItemView(context, this)
            item.isMraidAd -> MraidAdItemView(context, this)
            else -> null
        }
        val holder = AdTrackingHelper.AdHolder(ad, adView)
        // Linking the holder onto the item lets page code reach the ad's view from the item alone.
        item?.adHolder = holder
        (adView as? MraidAdItemView)?.setAd(item)
        return holder
    }

    private fun isPageAd(ad: Ad) = ad.ad_type == "page"

    private fun isFloatingAd(ad: Ad) = ad.isVast || ad.isDfpPersistentVideo

    /**
     * Holds the holders already spliced into a feed, so that a growing feed never gets the same ad
     * twice.
     */
    private val placedItemAds = mutableSetOf<AdTrackingHelper.AdHolder>()
    /**
     * Keeps the page group built for each holder, so every withAdPages call reuses the same Group
     * for an ad.
     */
    private val adGroups = mutableMapOf<AdTrackingHelper.AdHolder, Group>()

    /**
     * [items] (the feed's items from its start, in order) with the inline ad items placed at their positions. Each
     * ad item is placed once: a later call (e.g. with the next page of items) leaves out those already placed.
     */
    fun withAdItems(items: List<FeedItem>): List<FeedItem> {
        val result = items.toMutableList()
        // Sorted by position so that each insertion's index counts the ads already inserted before
        // it.
        ads.filter { !isPageAd(it.ad) && !isFloatingAd(it.ad) && it.ad.item != null && it !in placedItemAds }
            .sortedBy { it.ad.position }
            .forEach { holder ->
                if (holder.ad.position <= result.size) {
                    // Example: with 10 items and ads at 3 and 5, the first ad lands at index 3 and
                    // the second at index 5 of the list that includes the first; a position past
                    // the current end is skipped, and a negative one goes to the front.
                    result.add(holder.ad.position.coerceAtLeast(0), holder.ad.item)
                    // Recorded only when placed, so an ad beyond the current end is tried again on
                    // the next call.
                    placedItemAds.add(holder)
                }
            }
        return result
    }

    /** [groups] (the section's pages without ads, in order) with the page ads placed at their positions (same page each call). */
    fun withAdPages(groups: List<Group>): List<Group> {
        val result = groups.toMutableList()
        ads.filter { isPageAd(it.ad) }
            .sortedBy { it.ad.position }
            .forEach { holder ->
                if (holder.ad.position <= result.size) {
                    // Page ads are placed again on every call because the groups arrive without
                    // them each time; getOrPut hands back the same Group each time.
                    result.add(holder.ad.position.coerceAtLeast(0), adGroups.getOrPut(holder) { SectionGroupBuilder.createAdGroup(section, holder) })
                }
            }
        return result
    }

    /**
     * Floats the video ads over the list [floaterManager] manages, each at its row; emits each holder once its view
     * was laid out (the holders of ads that are not shown floating pass straight through). With [disabled], none
     * floats. Subscribe on the main thread.
     */
    fun showFloatingAds(floaterManager: FloaterManager, disabled: Boolean): Observable<AdTrackingHelper.AdHolder> =
        Observable.fromIterable(ads.filter { isFloatingAd(it.ad) })
            .concatMap { holder -> AdHolderMapper(disabled, this, floaterManager, section, holder.ad.position).apply(holder) }

    fun refreshFeed() {
        // Does nothing when no callback is set.
        onRefreshFeed?.invoke()
    }

    /** Counts an event of [ad] at [urls] (an impression also tells the listeners of shown ads). */
    fun trackAdEvent(ad: Ad, urls: List<String>?, type: AdTrackingHelper.EventType, value: Any?, view: Any?) {
        when (type) {
            // A string value passed with the event takes the place of the ad's own impression
            // value.
            AdTrackingHelper.EventType.IMPRESSION ->
                AdTrackingHelper.trackImpression(value as? String ?: ad.impressionValue, AdTrackingHelper.MetricType.IMPRESSION, urls, ad, view as? View)
            AdTrackingHelper.EventType.CLICK -> AdTrackingHelper.trackClick(urls, ad)
        }
    }

    /** Counts the impression of [ad] (shown in [view], measured by [session] if any) at [urls]. */
    fun trackImpression(ad: Ad, urls: List<String>?, event: AdTrackingHelper.TrackingEvent, session: MraidSession?, view: View) {
        // Passes through the once-per-ad check, so a second call for the same ad requests nothing.
        trackFirstImpression(ad, urls, view)
    }

    companion object {
        /** Whether the user lets video ads play (a setting; on unless turned off). */
        @JvmStatic
        var videoAdsEnabled = true

        /**
         * Atomic so that impressions counted from different threads are not lost.
         */
        private val impressions = AtomicInteger()

        /** Ad impressions counted since the app started. */
        @JvmStatic
        val impressionCount: Int get() = impressions.get()

        /**
         * Both video checks read the same setting.
         */
        @JvmStatic
        fun canShowVideoAd(): Boolean = videoAdsEnabled

        @JvmStatic
        fun canShowNativeVideo(): Boolean = videoAdsEnabled

        @JvmStatic
        fun countImpression() {
            impressions.incrementAndGet()
        }

        /** Counts the first showing of [ad] in [view]: its impression, at its tracking addresses. */
        @JvmStatic
        fun trackShown(ad: Ad, view: View) = trackFirstImpression(ad, ad.impression_tracking_urls, view)

        private fun trackFirstImpression(ad: Ad, urls: List<String>?, view: View) {
            // The flag lives on the Ad and is set before tracking, so any later call for the same
            // Ad object returns at once.
            if (ad.impressionLogged) return
            ad.impressionLogged = true
            // Raises the app-wide count that impressionCount reads.
            countImpression()
            AdTrackingHelper.trackImpression(ad.impressionValue, AdTrackingHelper.MetricType.IMPRESSION, urls, ad, view)
        }
    }
}
