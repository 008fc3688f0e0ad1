/*
 * Shows a video ad item and reports its impressions and viewing time. bind fills the poster,
 * title, excerpt and buttons from the item and its ad, and wires the play button to count a click
 * and then start the player. It also picks the background. A visibility tracker passes the view's
 * active state to a helper that has this view as its listener, and onImpression and onViewFinished
 * read the item last bound.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdTrackingHelper
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.VisibilityHelper
import video.VideoPlayer

/**
 * A video ad item of a page: the video's poster with a play button, the title and the ad's buttons, on the ad's
 * background colour, or on the page's own when it blends with other items ([setBlend]). Play counts the click and
 * plays the video.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), PostItemHost, VisibilityHelper.Listener {
    private val posterView: FLMediaView by bindView(R.id.ad_image)
    private val playView: View by bindView(R.id.ad_play)
    private val titleView: TextView by bindView(R.id.ad_title)
    private val excerptView: TextView by bindView(R.id.ad_excerpt)
    private val buttonGroup: AdButtonGroup by bindView(R.id.ad_buttons)
    private var item: FeedItem? = null
    private var blend = false
    private val visibilityHelper = VisibilityHelper(this)

    init {
        // Each visibility change the tracker reports becomes an active or inactive state for the
        // helper.
        AdVisibilityTracker(this) { visible -> visibilityHelper.onActiveChanged(visible) }
    }

    /** Whether the ad takes the page's background (shared with other items) instead of its own colour. */
    fun setBlend(blend: Boolean) {
        this.blend = blend
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.item = item
        // The item is kept even when the section is null, so the impression and view callbacks
        // still use it; the views keep whatever they showed before.
        if (item == null || section == null) return
        val ad = item.flintAd
        titleView.text = item.title
        excerptView.text = item.strippedExcerptText
        ImageLoader.with(context).load(item.availableImage).centerCrop().into(posterView)
        if (ad != null) buttonGroup.setVideoInfo(ad)
        // This is called even when there is no ad, passing null button info.
        buttonGroup.updateButtons(section, ad?.button_info, item.clickTrackingUrls)
        val videoInfo = ad?.video_info
        // The play button shows only when the ad gives a video address.
        playView.visibility = if (videoInfo?.url != null) View.VISIBLE else View.GONE
        playView.setOnClickListener {
            // The click is counted before playback starts, and it is counted even when there is no
            // video info.
            AdTrackingHelper.trackClick(item.clickTrackingUrls, ad)
            videoInfo?.let { VideoPlayer.play(context, it, section) }
        }
        // The blend flag is read only here, so setBlend must come before bind to affect the
        // background.
        if (blend) {
            background = null
        } else {
            // A null or unparsable colour falls back to the dark ad background. In this branch the
            // title and excerpt are always set to the light text colour.
            setBackgroundColor(parseColor(item.backgroundColor) ?: ContextCompat.getColor(context, R.color.ad_dark_background))
            titleView.setTextColor(ContextCompat.getColor(context, R.color.ad_text_on_dark))
            excerptView.setTextColor(ContextCompat.getColor(context, R.color.ad_text_on_dark))
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on text it cannot read; that case becomes
     * null, and so does a null input.
     */
    private fun parseColor(color: String?): Int? = try {
        color?.let { Color.parseColor(it) }
    } catch (e: IllegalArgumentException) {
        null
    }

    override fun onImpression() {
        // Nothing is reported when no item is bound or the item carries no ad.
        item?.flintAd?.let { AdManager.trackShown(it, this) }
    }

    override fun onViewFinished(timeSpentMillis: Long) {
        // The last argument is true only when the ad was shown on its own background rather than
        // blended.
        item?.flintAd?.metricValues?.viewed?.let { AdTrackingHelper.trackViewed(it, timeSpentMillis, null, null, !blend) }
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(offset: Int): Boolean = false
}
