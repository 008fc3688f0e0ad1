/*
 * Inflates item_native_ad into itself, binds a feed item into it and reports visibility and taps
 * to ad tracking. On-screen changes go from an AdVisibilityTracker to a VisibilityHelper, whose
 * onImpression and onViewFinished callbacks read the bound item's flintAd. Each bind replaces the
 * item and section that those callbacks and the tap use.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdTrackingHelper
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.VisibilityHelper
import util.findActivity

/**
 * A native ad item of a page: the promoted item (or the ad item itself) under a "sponsored" label, inside the
 * ad network's frame when the item carries a network ad ([hasUnifiedNativeAd]). A tap counts the click and opens
 * the promoted link; the impression is counted the first time it is seen.
 */
@SuppressLint("ViewConstructor")
class NativeAdItemView(context: Context, private val hasUnifiedNativeAd: Boolean) : FrameLayout(context), PostItemHost, VisibilityHelper.Listener {
    private val nativeAdView: NativeAdView by bindView(R.id.ad_native_view)
    private val imageView: FLMediaView by bindView(R.id.ad_image)
    private val titleView: TextView by bindView(R.id.ad_title)
    private val excerptView: TextView by bindView(R.id.ad_excerpt)
    private var item: FeedItem? = null
    private var section: Section? = null
    private val visibilityHelper = VisibilityHelper(this)

    init {
        // Inflated first, since nativeAdView, used just below, is a child of this layout.
        View.inflate(context, R.layout.item_native_ad, this)
        AdVisibilityTracker(this) { visible -> visibilityHelper.onActiveChanged(visible) }
        nativeAdView.setOnClickListener { onAdClicked() }
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.item = item
        this.section = section
        // With a null item the callbacks and the tap find nothing to report, and the views keep
        // what they showed before.
        if (item == null) return
        val content = item.refersTo ?: item
        titleView.text = content.title
        excerptView.text = content.strippedExcerptText
        ImageLoader.with(context).load(content.availableImage).centerCrop().into(imageView)
        // The network ad is attached only when the view was made for one and the item carries it.
        if (hasUnifiedNativeAd) item.dfpUnifiedNativeAd?.let { nativeAdView.setNativeAd(it) }
    }

    private fun onAdClicked() {
        val item = item ?: return
        // The click is tracked before the link check, so an ad with no link is still counted but
        // opens nothing; the link is the referred item's source URL, or the ad item's own.
        AdTrackingHelper.trackClick(item.clickTrackingUrls, item.flintAd)
        val link = (item.refersTo ?: item).sourceURL ?: return
        AdTrackingHelper.openAdLink(findActivity(), section, item.flintAd, link)
    }

    override fun onImpression() {
        item?.flintAd?.let { AdManager.trackShown(it, this) }
    }

    override fun onViewFinished(timeSpentMillis: Long) {
        item?.flintAd?.metricValues?.viewed?.let { AdTrackingHelper.trackViewed(it, timeSpentMillis, null, null, false) }
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(offset: Int): Boolean = false
}
