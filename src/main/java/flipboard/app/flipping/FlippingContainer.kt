/*
 * A FrameLayout that stacks page views and shows only the one at currentViewIndex. Setting the
 * index updates every child's visibility and redraws the container. Children that are
 * FlippingPages are drawn by the container through drawPage, which receives the index of the page
 * shown.
 */
package flipboard.app.flipping

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Holds the pages of a flip: the one at [currentViewIndex] is shown. A child that is a [FlippingPage] draws itself
 * through [FlippingPage.drawPage], so that it can draw what goes with it for the page shown.
 */
open class FlippingContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** The index of the page shown. */
    var currentViewIndex = 0
        set(value) {
            field = value
            for (i in 0 until childCount) {
                // INVISIBLE, unlike GONE, keeps hidden pages measured and laid out, so switching
                // pages does not need a new layout pass.
                getChildAt(i).visibility = if (i == value) VISIBLE else INVISIBLE
            }
            invalidate()
        }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Ordinary children, and a FlippingPage that is not visible, take the normal drawing path.
        if (child !is FlippingPage || child.visibility != VISIBLE) {
            return super.drawChild(canvas, child, drawingTime)
        }
        val saved = canvas.save()
        // drawPage draws in the child's own coordinates, so the canvas is moved to the child's
        // position and restored afterwards.
        canvas.translate(child.left.toFloat(), child.top.toFloat())
        child.drawPage(canvas, currentViewIndex)
        canvas.restoreToCount(saved)
        // Returning false reports that drawing issued no invalidate of its own.
        return false
    }
}
