/*
 * Splits the track into pageCount equal segments and fills the segment at the page's index. The
 * page can draw the scrubber onto its own canvas through drawScrubber with the index it knows, or
 * the view can draw itself from currentPage. Both paths share the paints and the measured height.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import flipboard.core.R
import theme.ThemeUtils

/**
 * A strip at the bottom of a section page that shows where the page stands among the section's pages: a track
 * with a thumb at the page's place. The page draws it (with [drawScrubber]) below its items.
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** How many pages the section has. */
    var pageCount = 1
        set(value) {
            // Kept at 1 or more, so the segment width below never divides by zero.
            field = value.coerceAtLeast(1)
            invalidate()
        }

    /** The page shown, when the scrubber draws itself as a view. */
    var currentPage = 0
        set(value) {
            field = value
            invalidate()
        }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeUtils.getColor(context, R.color.scrubber_track)
        strokeWidth = resources.getDimension(R.dimen.scrubber_track_height)
        strokeCap = Paint.Cap.ROUND
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeUtils.getColor(context, R.color.scrubber_thumb)
        strokeWidth = resources.getDimension(R.dimen.scrubber_track_height)
        strokeCap = Paint.Cap.ROUND
    }
    private val horizontalPadding = resources.getDimension(R.dimen.scrubber_horizontal_padding)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the full offered width and a fixed height from resources, whatever height the
        // parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resources.getDimensionPixelSize(R.dimen.scrubber_height))
    }

    /** The height the page keeps free for the scrubber. */
    fun getMeasuredChildHeight(): Int = measuredHeight

    /** Draws the scrubber along the bottom of [canvas] (a page's canvas) for page [pageIndex]. */
    fun drawScrubber(canvas: Canvas, pageIndex: Int) {
        // Before the view is measured, this falls back to the dimension that onMeasure uses.
        val height = getMeasuredChildHeight().takeIf { it > 0 } ?: resources.getDimensionPixelSize(R.dimen.scrubber_height)
        // The line runs through the middle of the strip at the bottom of the canvas.
        val y = canvas.height - height / 2f
        val start = horizontalPadding
        val end = canvas.width - horizontalPadding
        canvas.drawLine(start, y, end, y, trackPaint)
        val segment = (end - start) / pageCount
        // An index out of range is clamped to the first or last segment. Example: a 900-pixel
        // track over 3 pages gives 300-pixel segments, and page 1 fills 300 to 600 from the start.
        val thumbStart = start + segment * pageIndex.coerceIn(0, pageCount - 1)
        canvas.drawLine(thumbStart, y, thumbStart + segment, y, thumbPaint)
    }

    override fun onDraw(canvas: Canvas) {
        drawScrubber(canvas, currentPage)
    }
}
