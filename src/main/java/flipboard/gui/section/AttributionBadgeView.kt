/*
 * Shows a small round badge over an avatar: either a remote image loaded through the app's image
 * loader and cropped to a circle, or a bundled drawable chosen by the kind of attribution. A
 * reused view can switch between the two forms by calling either setter.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import coil.dispose
import flipboard.core.R
import flipboard.util.ImageLoader

/**
 * A small badge on an avatar: the service's badge image, or a mark for the kind of attribution
 * (added to a magazine, liked, posted on the fediverse).
 */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    /**
     * Each kind carries the drawable resource that setAttribution shows.
     */
    enum class Attribution(val drawableRes: Int) {
        ADD(R.drawable.ic_badge_add),
        LIKE(R.drawable.ic_badge_like),
        SERVICE_FEDIVERSE(R.drawable.ic_badge_fediverse)
    }

    /** Shows the badge image at [badgeUrl]. */
    fun setBadgeUrl(badgeUrl: String) {
        // Loads into this view asynchronously; a later setAttribution cancels the load.
        ImageLoader.from(context).circleCrop().loadUrl(badgeUrl).into(this)
    }

    /** Shows the mark of [attribution]. */
    fun setAttribution(attribution: Attribution) {
        // A badge image still loading for an earlier bind must not replace the mark.
        dispose()
        setImageResource(attribution.drawableRes)
    }
}
