/*
 * Binds an ad's feed item into this inflated ad layout and feeds its on-screen state to ad
 * tracking. An AdVisibilityTracker on this view reports changes to a VisibilityHelper, which calls
 * back onImpression and onViewFinished on this view as its Listener. The ad is taken from bindAd
 * or setVideoInfo when either ran before the bind, and otherwise from the item's flintAd. Through
 * the page's PostItemHost bind, the item is bound only while none is set yet.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.Floater
import flipboard.gui.FloaterPositionListener
import flipboard.gui.bindView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdTrackingHelper
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.VisibilityHelper

/**
 * An ad: its item's image, title and text under a "sponsored" label, with the ad's buttons. It fills an ad page
 * ([bindAd]) or floats over a list ([create], [floater]). Its impression is counted the first time it is seen,
 * and how long it was seen when it leaves the screen.
 */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), PostItemHost, VisibilityHelper.Listener {
    val nativeAdView: NativeAdView by bindView(R.id.ad_native_view)
    private val imageView: FLMediaView by bindView(R.id.ad_image)
    private val titleView: TextView by bindView(R.id.ad_title)
    private val excerptView: TextView by bindView(R.id.ad_excerpt)
    private val bookmarkCountView: TextView by bindView(R.id.ad_bookmark_count)
    private val buttonGroup: AdButtonGroup by bindView(R.id.ad_buttons)
    private val closeView: View by bindView(R.id.ad_close)

    /**
     * Both stay null until bound; the tracking callbacks read ad, so nothing is reported for a
     * view that has no ad.
     */
    private var item: FeedItem? = null
    private var ad: Ad? = null
    private var onSessionBegun: (() -> Unit)? = null
    private val visibilityHelper = VisibilityHelper(this)

    init {
        // The tracker registers a listener on this view that refers back to it, so the view keeps
        // it alive and the result need not be stored.
        AdVisibilityTracker(this) { visible -> visibilityHelper.onActiveChanged(visible) }
    }

    /** Shows the ad of an ad page. */
    fun bindAd(section: Section, adHolder: AdTrackingHelper.AdHolder?) {
        // A null holder clears the ad and binds a null item, which stores null and leaves the
        // views as they were.
        ad = adHolder?.ad
        bind(adHolder?.ad?.item, section)
    }

    /** Lets the ad's video buttons play its video. */
    fun setVideoInfo(ad: Ad) {
        this.ad = ad
        buttonGroup.setVideoInfo(ad)
    }

    /** Shows [item] (an ad's item) of [section]. */
    fun bind(item: FeedItem?, section: Section) {
        this.item = item
        if (item == null) return
        // An ad set earlier wins over the item's flintAd; if both are null the buttons get no
        // button info and the row is hidden below.
        val ad = ad ?: item.flintAd
        this.ad = ad
        // Title, text and image prefer the ad item's own fields and fall back to the item it
        // refers to: an ad item with no title that refers to an article shows the article's title.
        val content = item.refersTo ?: item
        titleView.text = item.title ?: content.title
        excerptView.text = item.strippedExcerptText ?: content.strippedExcerptText
        ImageLoader.with(context).load(item.availableImage ?: content.availableImage).centerCrop().into(imageView)
        if (ad != null) buttonGroup.setVideoInfo(ad)
        buttonGroup.updateButtons(section, ad?.button_info, item.clickTrackingUrls)
        buttonGroup.visibility = if (ad?.button_info?.buttons.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Runs the first time the ad comes on screen. */
    fun setOnSessionBegun(callback: () -> Unit) {
        onSessionBegun = callback
    }

    private fun setNumberOfBookmarks(count: Int?) {
        // Null hides the count; as this is private and only create calls it, views made any other
        // way keep the layout's own visibility.
        bookmarkCountView.visibility = if (count == null) View.GONE else View.VISIBLE
        if (count != null) bookmarkCountView.text = resources.getString(R.string.ad_bookmark_count, count)
    }

    override fun onImpression() {
        ad?.let { AdManager.trackShown(it, this) }
        onSessionBegun?.invoke()
        // Clearing the callback keeps it to one run even if onImpression is called again.
        onSessionBegun = null
    }

    override fun onViewFinished(timeSpentMillis: Long) {
        // Time seen is reported only when the ad carries a viewed metric.
        ad?.metricValues?.viewed?.let { AdTrackingHelper.trackViewed(it, timeSpentMillis, null, null, true) }
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    /** A page's item is only the placeholder of an ad page; the ad, once bound, stays. */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        if (this.item == null) bind(item, section)
    }

    override fun setTopOffset(offset: Int): Boolean = false

    override fun canFlip(): Boolean = false

    private val floater = object : Floater<AdItemView> {
        override val view: AdItemView get() = this@AdItemView
        override val collapseDistance: Float get() = resources.getDimension(R.dimen.ad_floater_collapse_distance)
        override var floaterPosition: Int = RecyclerView.NO_POSITION

        /** Fades the image out as the pinned ad collapses. */
        override fun onFloaterTranslation(translation: Float) {
            // Alpha follows the translation over the collapse distance: with a distance of 100,
            // translation 0 gives 1, -25 gives 0.75, -100 or less gives 0, and positive values
            // clamp to 1.
            imageView.alpha = (1f + translation / collapseDistance).coerceIn(0f, 1f)
        }

        override fun setOnFloaterDismissListener(listener: FloaterPositionListener?) {
            // A null listener hides the close button and drops its click handler; otherwise a
            // click passes floaterPosition as it is at click time, not as it was here.
            closeView.visibility = if (listener != null) View.VISIBLE else View.GONE
            closeView.setOnClickListener(listener?.let { dismiss -> View.OnClickListener { dismiss.onFloaterDismissed(floaterPosition) } })
        }
    }

    /** This view as a floater over a list (its close button dismisses it). */
    fun floater(): Floater<out View> = floater

    companion object {
        /** An ad view of [layoutId] for a list: full width, with space above and below when asked. */
        fun create(context: Context, @LayoutRes layoutId: Int, shouldIncludeVerticalMargins: Boolean, numberOfBookmarks: Int?): AdItemView {
            // Inflated with no parent, so the root's XML layout params are not kept and new ones
            // are set below.
            val view = LayoutInflater.from(context).inflate(layoutId, null, false) as AdItemView
            val margin = if (shouldIncludeVerticalMargins) context.resources.getDimensionPixelSize(R.dimen.spacing_12) else 0
            view.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = margin
                bottomMargin = margin
            }
            view.setNumberOfBookmarks(numberOfBookmarks)
            return view
        }
    }
}
