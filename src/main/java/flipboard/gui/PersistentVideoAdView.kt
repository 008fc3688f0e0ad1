/*
 * A floating video ad. bind fills the poster, title and buttons from the Ad, the Floater callbacks
 * fade the poster and wire up close, and a visibility tracker reports the impression through the
 * AdManager that bind stored.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.section.item.AdVisibilityTracker
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdTrackingHelper
import flipboard.service.Section
import flipboard.util.ImageLoader
import video.VideoPlayer

/**
 * A video ad that floats over a list: the video's poster and title with a play button and a close button. It
 * follows its row, stays pinned at the top (its poster fading as it collapses) and is dismissed with close. Play
 * counts the click and plays the video; the impression is counted the first time it is seen.
 */
@SuppressLint("ViewConstructor")
class PersistentVideoAdView(context: Context, @LayoutRes layoutId: Int) : FrameLayout(context), Floater<PersistentVideoAdView> {
    /**
     * These are bound lazily to children of the layout inflated in init, so they are only read
     * after it.
     */
    private val posterView: FLMediaView by bindView(R.id.ad_image)
    private val titleView: TextView by bindView(R.id.ad_title)
    private val playView: View by bindView(R.id.ad_play)
    private val closeView: View by bindView(R.id.ad_close)
    private var ad: Ad? = null
    private var adManager: AdManager? = null

    override val view: PersistentVideoAdView get() = this
    override val collapseDistance: Float get() = resources.getDimension(R.dimen.ad_floater_collapse_distance)
    /**
     * Stays NO_POSITION until the floating host assigns a row; dismissal reports whatever value it
     * holds at that moment.
     */
    override var floaterPosition: Int = RecyclerView.NO_POSITION

    init {
        View.inflate(context, layoutId, this)
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Until bind runs, ad and adManager are null, so becoming visible before then tracks
        // nothing.
        AdVisibilityTracker(this) { visible ->
            val ad = ad
            if (visible && ad != null) adManager?.trackImpression(ad, ad.impression_tracking_urls, AdTrackingHelper.TrackingEvent.IMPRESSION, null, this)
        }
    }

    /** Shows [ad] of [section]; a [persistent] ad can be closed by the user. */
    fun bind(adManager: AdManager, section: Section, ad: Ad, persistent: Boolean) {
        this.ad = ad
        this.adManager = adManager
        val item = ad.item
        titleView.text = item?.title
        ImageLoader.with(context).load(item?.availableImage).centerCrop().into(posterView)
        // Only persistent ads show close; other ads cannot be dismissed from here.
        closeView.visibility = if (persistent) View.VISIBLE else View.GONE
        playView.setOnClickListener {
            // The click is tracked before playback, and it is tracked even when the ad has no
            // video info.
            AdTrackingHelper.trackClick(item?.clickTrackingUrls, ad)
            ad.video_info?.let { VideoPlayer.play(context, it, section) }
        }
    }

    override fun onFloaterTranslation(translation: Float) {
        // Alpha is 1 plus translation over the distance, clamped to 0..1. With a distance of
        // 100px, a translation of -25 gives 0.75, -100 or below gives 0, and any positive value
        // gives 1.
        posterView.alpha = (1f + translation / collapseDistance).coerceIn(0f, 1f)
    }

    override fun setOnFloaterDismissListener(listener: FloaterPositionListener?) {
        // A null listener clears the close click. Otherwise close reports floaterPosition as it is
        // at the time of the tap.
        closeView.setOnClickListener(listener?.let { dismiss -> View.OnClickListener { dismiss.onFloaterDismissed(floaterPosition) } })
    }
}
