package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/** A page a [FlippingContainer] shows and draws while it flips. */
interface FlippingPage {
    /** Draws the page (and what goes with it, such as its scrubber) into [canvas] as page [pageNumber]. */
    fun drawPage(canvas: Canvas, pageNumber: Int)

    fun getCurrentPage(): Int

    fun getView(): View
}
