/*
 * Hosts one full-width MraidAdView and forwards it on-screen changes from an AdVisibilityTracker,
 * but only once an ad item is set, so a view without an ad never turns its ad view active. The
 * item is set through setAd or the page's bind, whichever first brings a non-null item.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.core.R
import flipboard.gui.MraidAdView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * An MRAID ad item of a page: the ad's [MraidAdView], active while at least half of it is on screen (which counts
 * its impression and, when it leaves, how long it was seen). Made with the ad by [AdManager.prepare].
 */
@SuppressLint("ViewConstructor")
open class MraidAdItemView(context: Context, adManager: AdManager) : FrameLayout(context), PostItemHost {
    protected val mraidAdView = MraidAdView(context, null).also { it.adManager = adManager }
    private var item: FeedItem? = null

    init {
        addView(mraidAdView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        AdVisibilityTracker(this) { visible -> if (item != null) mraidAdView.onActiveChanged(visible) }
    }

    /** Loads the ad of [item] (once). */
    fun setAd(item: FeedItem?) {
        // The first non-null item sticks: a later item, or null, leaves the loaded ad in place.
        if (item == null || this.item != null) return
        this.item = item
        mraidAdView.setAd(item)
    }

    /** On a page shared with other items the ad sits on a light background; otherwise on none. */
    fun setLightBackground(light: Boolean) {
        if (light) setBackgroundResource(R.color.ad_light_background) else background = null
    }

    /**
     * The item stays set after recycling, so setAd will not load an ad into this view again.
     */
    fun recycle() = mraidAdView.recycle()

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        setAd(item)
    }

    override fun setTopOffset(offset: Int): Boolean = false
}
