/*
 * Only touch handling and flipping differ from MraidAdItemView. While flipping is set, a child's
 * request to stop this view's parents intercepting touches is passed up as false. canFlip is
 * always true.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import flipboard.service.AdManager

/**
 * An MRAID ad from the ad exchange. On a flip page ([setFlipping]) the ad's web view may not keep the page from
 * taking a swipe, so the user can always flip past the ad.
 */
@SuppressLint("ViewConstructor")
class MraidAdxItemView(context: Context, adManager: AdManager) : MraidAdItemView(context, adManager) {
    private var flipping = false

    fun setFlipping(flipping: Boolean) {
        this.flipping = flipping
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept && !flipping)
    }

    override fun canFlip(): Boolean = true
}
