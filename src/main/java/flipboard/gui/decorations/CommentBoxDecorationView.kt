/*
 * Draws one stroked path: a horizontal rule with a triangular notch raised near its start edge.
 * setInverted picks the paint colour and is called from init so the default theme colour is set.
 * onMeasure reserves exactly the notch height plus the stroke. onDraw rebuilds the path from the
 * current size and layout direction each time.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import flipboard.core.R
import ui.getColorCompat
import ui.getThemeColor

/**
 * The top edge of the box a caption sits in: a rule with a notch pointing up at the attribution above it, drawn in
 * the tertiary text colour, or in translucent white over a dark background.
 */
class CommentBoxDecorationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is 1 dp wide.
        strokeWidth = resources.displayMetrics.density
    }
    /**
     * Reused and reset on every draw, so onDraw allocates no Path.
     */
    private val path = Path()
    /**
     * This is both the notch height and half its width, so its sides rise at 45°.
     */
    private val notchSize = 6 * resources.displayMetrics.density
    /**
     * The gap from the start edge (left, or right in RTL) to the notch.
     */
    private val notchStart = 16 * resources.displayMetrics.density

    init {
        setInverted(false)
    }

    fun setInverted(inverted: Boolean) {
        paint.color = if (inverted) getColorCompat(context, R.color.white_70) else getThemeColor(context, R.attr.textTertiary)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 this is 12 + 2 = 14 px, plus vertical padding.
        val height = (notchSize + paint.strokeWidth).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // Inset by half the stroke so the line's lower edge stays inside the bottom padding.
        val baseline = height - paddingBottom - paint.strokeWidth / 2
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // In RTL the notch, 2 × notchSize wide, ends notchStart from the right. With a 300 px
        // width, no padding and density 2, it spans 244 to 268 px with its tip at 256 px.
        val notchLeft = if (rtl) right - notchStart - 2 * notchSize else left + notchStart
        path.reset()
        path.moveTo(left, baseline)
        path.lineTo(notchLeft, baseline)
        path.lineTo(notchLeft + notchSize, baseline - notchSize)
        path.lineTo(notchLeft + 2 * notchSize, baseline)
        path.lineTo(right, baseline)
        canvas.drawPath(path, paint)
    }
}
