/*
 * Shows one MRAID ad in a padded, full-width row, scaling the ad's declared size down to fit and
 * centring it. setAd binds a FeedItem only once. It sizes the MraidView, wires native browser,
 * phone, SMS and video callbacks that each report click tracking first, hooks the load, expand and
 * close events, and then loads the script. VisibilityHelper callbacks drive impression and
 * view-time tracking. For pre-embedded ads, the MraidSession created on load is started on
 * impression and closed when viewing ends. setAd must run before any visibility callback, because
 * those read contentItem.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import display.ContextHelper
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.AdTrackingHelper
import flipboard.service.FlipboardManager
import kotlin.math.min
import state.ActivityRepository
import tracking.MraidSession
import util.ItemNavigation
import util.LayoutUtils
import util.VisibilityHelper
import util.findActivity

class MraidAdView(
        context: Context,
        private val maxHeight: Int?
) : AlignedLinearLayout(context),
        ActivityRepository,
        VisibilityHelper.Listener {
    /**
     * Looked up by id among the views that init inflates into this layout.
     */
    private val mraidView by bindView<MraidView>(R.id.homescreen_mraid_ad_container)
    /**
     * Assigned only by setAd; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var contentItem: FeedItem
    /**
     * The ad's scaled width and height, computed in onMeasure and used by onLayout to centre the
     * ad.
     */
    private var contentWidth: Int = 0
    private var contentHeight: Int = 0
    /**
     * Makes setAd one-shot: once an item is bound, later calls are ignored, even with a different
     * item.
     */
    private var adBound = false
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * Must be assigned before onImpression runs for an item that has a flintAd.
     */
    lateinit var adManager: AdManager
    private val visibilityHelper = VisibilityHelper(this)
    /**
     * Set only for pre-embedded flint ads after load, and cleared when viewing finishes, so later
     * impressions start nothing.
     */
    private var mraidSession: MraidSession? = null
    /**
     * True when the item's size is 1x1; the ad then fills the whole measured box, unscaled.
     */
    private var isPlaceholderSize = false

    init {
        View.inflate(context, R.layout.homescreen_mraid_ad_item, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val verticalSpacing = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val horizontalSpacing = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing)
    }

    private fun reportClickTracking() {
        AdTrackingHelper.trackClicks(contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag")
    }

    fun recycle() {
        mraidView.destroy()
    }

    /**
     * Forwards activity changes to the visibility helper and returns the flag unchanged.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        visibilityHelper.onActiveChanged(active)
        return active
    }

    /**
     * Reports the time on screen only if the item has a viewed URL, then ends the session.
     */
    override fun onViewFinished(timeSpentMillis: Long) {
        contentItem.adMetricValues?.viewed?.let { url ->
            AdTrackingHelper.trackViewed(url, timeSpentMillis, null, null, true)
        }
        mraidSession?.close()
        mraidSession = null
    }

    override fun onImpression() {
        mraidSession?.startTracking()
        contentItem.flintAd?.let { flintAd ->
            adManager.trackImpression(flintAd, flintAd.impression_tracking_urls, AdTrackingHelper.TrackingEvent.IMPRESSION, mraidSession, this)
        }
    }


    /**
     * Centres the content box in the padded area. Example: a height of 190 with 20 padding on each
     * side and contentHeight 150 gives constrainedHeight 170 and offsetTop 20 + (170 - 20 - 150) /
     * 2 = 20.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val constrainedHeight = b - t - paddingBottom
        val constrainedWidth = r - l - paddingRight
        val offsetLeft = paddingLeft + (constrainedWidth - paddingLeft - contentWidth) / 2
        val offsetTop = paddingTop + (constrainedHeight - paddingTop - contentHeight) / 2
        layoutChild(mraidView, offsetTop, offsetLeft, constrainedWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var finalHeightMeasureSpec = heightMeasureSpec
        // A maxHeight replaces the parent's height spec with AT_MOST maxHeight, whatever the
        // parent's mode, except for placeholder ads.
        if (maxHeight != null && !isPlaceholderSize) {
            finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        }
        val constrainedWidth = MeasureSpec.getSize(widthMeasureSpec)
        val constrainedHeight = MeasureSpec.getSize(finalHeightMeasureSpec)
        var measuredWidth = constrainedWidth
        var measuredHeight = constrainedHeight
        // A placeholder fills both constraints exactly; setAd has already cleared its padding.
        if (isPlaceholderSize) {
            contentWidth = constrainedWidth
            contentHeight = constrainedHeight
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )
        } else {
            val paddedWidth = constrainedWidth - paddingLeft - paddingRight
            val paddedHeight = constrainedHeight - paddingTop - paddingBottom
            // These are the declared ad sizes that setAd set from the item.
            val layoutWidth = mraidView.layoutParams.width
            val layoutHeight = mraidView.layoutParams.height
            // The ad keeps its own size and is scaled down (never up) to fit the available space
            val widthRatio = paddedWidth / layoutWidth.toFloat()
            val heightRatio = paddedHeight / layoutHeight.toFloat()
            // Use the height ratio when height is bounded and the ad is portrait or square (unless
            // its width needs the smaller ratio), or width-fit would overflow. Example: padded
            // 600x400 and ad 1200x300 fit by width at 0.5, giving content 600x150.
            val finalScale = if (MeasureSpec.getMode(finalHeightMeasureSpec) != MeasureSpec.UNSPECIFIED && ((layoutWidth <= layoutHeight && heightRatio <= widthRatio) || !(paddedHeight > layoutHeight * widthRatio))) heightRatio else widthRatio
            // Example: a 300x250 ad in 600x400 gets ratios 2 and 1.6, picks 1.6, and is capped to
            // 1.0, so it stays 300x250.
            val scale = min(finalScale, 1.0f)
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            contentWidth = (layoutWidth * scale).toInt()
            contentHeight = (layoutHeight * scale).toInt()
            // With the default centre pivot, scaling leaves the visible ad inset by half the
            // shrinkage; this translation shifts it back to the view's top-left.
            mraidView.translationX = (contentWidth - layoutWidth) / 2f
            mraidView.translationY = (contentHeight - layoutHeight) / 2f
            // The child is measured at its full declared size; only its drawing is scaled.
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY)
            )
            measuredWidth = constrainedWidth
            // Continuing the 1200x300 example with 20 padding on each side, this gives a measured
            // height of 150 + 40 = 190.
            measuredHeight = contentHeight + paddingTop + paddingBottom
        }
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * A null item returns without setting adBound, so a later non-null call can still bind.
     */
    fun setAd(item: FeedItem?) {
        if (adBound) {
            return
        }

        if (item == null) {
            return
        }

        contentItem = item
        // Without a size, the layout params are untouched and isPlaceholderSize keeps its previous
        // value.
        item.size?.let { size ->
            isPlaceholderSize = (size.width == 1) && (size.height == 1)
            mraidView.layoutParams.apply {
                width = ContextHelper.toPixels(size.width, findActivity())
                height = ContextHelper.toPixels(size.height, findActivity())
            }
        }

        if (isPlaceholderSize) {
            // A 1x1 ad is laid out without padding.
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter { baseUserAgent -> LayoutUtils.formatFlipboardAndroidUserAgent(baseUserAgent) }
        mraidView.supportedFeatures = listOf(MraidView.Feature.TEL, MraidView.Feature.SMS)
        // Every native feature callback reports click tracking before it acts.
        mraidView.setMraidNativeFeatureOpenBrowser { targetUrl ->
            reportClickTracking()
            AdTrackingHelper.openAdLink(findActivity(), null, contentItem.flintAd, targetUrl)
        }
        mraidView.setMraidNativeFeatureCallTel { targetUrl ->
            reportClickTracking()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(targetUrl))
            findActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { targetUrl ->
            reportClickTracking()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(targetUrl))
            findActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { targetUrl ->
            reportClickTracking()
            // Builds a synthetic video item whose id and source are the requested URL, so the
            // normal item navigation can play it.
            val playVideoItem = FeedItem().apply {
                id = targetUrl
                sourceURL = targetUrl
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            ItemNavigation.openItem(findActivity(), playVideoItem, "layout")
        }

        // Created once, so the same instance that expand adds can be removed on close; returning
        // true consumes the back press while the ad is expanded.
        val onBackPressedListener = FlipboardActivity.OnBackPressedListener {
            mraidView.handleBackPressed()
            true
        }
        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let { flintAd ->
                if (flintAd.opensdk_preembedded == true) {
                    // The session is created on the UI thread with the loaded web view, and only
                    // for pre-embedded flint ads.
                    FlipboardManager.instance.runOnUiThread {
                        mraidSession = MraidSession.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            AdTrackingHelper.trackMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, isHomeScreen = true, isAffinityAd = true)
            findActivity().addOnBackPressedListener(onBackPressedListener)
        }
        mraidView.setMraidViewClosed {
            AdTrackingHelper.trackMetric(contentItem.metricValues?.collapse, contentItem.flintAd, isHomeScreen = true, isAffinityAd = true)
            findActivity().removeOnBackPressedListener(onBackPressedListener)
        }
        // This is false when there is no flintAd or the flag is null.
        val preEmbedded = contentItem.flintAd?.opensdk_preembedded ?: false
        mraidView.loadScript(contentItem.script ?: "", preEmbedded)
        // The item is marked bound only after every callback is set and the script load has been
        // started.
        adBound = true
    }
}
