package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * A LinearLayout whose subclasses measure and place their children themselves, with these helpers. Every
 * "place" helper lays a measured child out against one edge, honours its margins, aligns it across by
 * gravity and returns the room it took along that edge (margins included); a missing or GONE child
 * takes no room and is left alone.
 */
open class AlignedLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /** Places [view] with its top at [top], aligned between [left] and [right]; returns its outer height. */
    fun placeVertical(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(view, top, left, right, gravity)

    fun layoutFromTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(view, top, left, right, gravity)

    fun layoutAtTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(view, top, left, right, gravity)

    /** Places [view] with its bottom at [bottom], aligned between [left] and [right]; returns its outer height. */
    fun layoutFromBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAbove(view, bottom, left, right, gravity)

    fun layoutAtBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAbove(view, bottom, left, right, gravity)

    fun placeFixed(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAbove(view, bottom, left, right, gravity)

    /** Places [view] with its left at [left], aligned between [top] and [bottom]; returns its outer width. */
    fun placeHorizontal(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (view == null || view.visibility == View.GONE) return 0
        val lp = view.layoutParams as? MarginLayoutParams
        val x = left + (lp?.leftMargin ?: 0)
        val y = alignVertically(view, top, bottom, gravity)
        view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        return widthOf(view)
    }

    fun getOuterHeight(view: View?): Int = heightOf(view)

    fun getOuterWidth(view: View?): Int = widthOf(view)

    fun fullHeight(view: View?): Int = heightOf(view)

    /** Measures a child against this view's specs, taking its margins and this view's padding off. */
    fun measureView(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (view != null) measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    fun measureChildView(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureView(view, widthMeasureSpec, heightMeasureSpec)

    fun View.measureWithMargins(widthMeasureSpec: Int, heightMeasureSpec: Int) = measureView(this, widthMeasureSpec, heightMeasureSpec)

    /** Measures the view with exactly these specs. */
    @JvmName("measureViewExactly")
    fun View.measureView(widthMeasureSpec: Int, heightMeasureSpec: Int) = measure(widthMeasureSpec, heightMeasureSpec)

    /** Measures the view within these specs (not this view's), less its margins and the space already used. */
    fun View.measureViewWithMargins(widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
        val lp = layoutParams as MarginLayoutParams
        measure(
            getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width),
            getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
        )
    }

    val View.measuredWidthWithMargins: Int get() = widthOf(this)

    val View.measuredHeightWithMargins: Int get() = heightOf(this)

    override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    companion object {
        /** Outer height of a measured view (margins included); 0 for a missing or GONE view. */
        @JvmStatic
        fun heightOf(view: View?): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as? MarginLayoutParams
            return view.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        /** Outer width of a measured view (margins included); 0 for a missing or GONE view. */
        @JvmStatic
        fun widthOf(view: View?): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as? MarginLayoutParams
            return view.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        fun getMeasuredWidthWithMargins(view: View?): Int = widthOf(view)

        fun getMeasuredHeightWithMargins(view: View?): Int = heightOf(view)

        /** Places [view] with its top at [top], aligned between [left] and [right]; returns its outer height. */
        @JvmStatic
        fun layoutChild(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as? MarginLayoutParams
            val x = alignHorizontally(view, left, right, gravity)
            val y = top + (lp?.topMargin ?: 0)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return heightOf(view)
        }

        fun layoutVertical(view: View?, top: Int, left: Int, right: Int, horizontalPosition: Int): Int =
            layoutChild(view, top, left, right, horizontalPosition)

        fun layoutHorizontally(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(view, top, left, right, gravity)

        /** Places [view] with its bottom at [bottom], aligned between [left] and [right]; returns its outer height. */
        @JvmStatic
        fun layoutAbove(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as? MarginLayoutParams
            val x = alignHorizontally(view, left, right, gravity)
            val y = bottom - (lp?.bottomMargin ?: 0) - view.measuredHeight
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return heightOf(view)
        }

        /**
         * Places [view] beside the edge [contentLeftOrRightX]: the right edge (the view to its left) left to right,
         * the left edge (the view to its right) right to left; aligned between the given top and bottom.
         * Returns its outer width.
         */
        fun layoutHorizontal(view: View?, contentLeftOrRightX: Int, contentTopY: Int, contentBottomY: Int, verticalPosition: Int, isRtl: Boolean): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as? MarginLayoutParams
            val x = if (isRtl) contentLeftOrRightX + (lp?.leftMargin ?: 0)
            else contentLeftOrRightX - (lp?.rightMargin ?: 0) - view.measuredWidth
            val y = alignVertically(view, contentTopY, contentBottomY, verticalPosition)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return widthOf(view)
        }

        /**
         * Places [view] from the start edge [x]: its left edge left to right, its right edge right to left;
         * aligned between [top] and [bottom]. Returns its outer width.
         */
        fun layoutVertically(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.layoutParams as? MarginLayoutParams
            val left = if (rtl) x - (lp?.rightMargin ?: 0) - view.measuredWidth else x + (lp?.leftMargin ?: 0)
            val y = alignVertically(view, top, bottom, gravity)
            view.layout(left, y, left + view.measuredWidth, y + view.measuredHeight)
            return widthOf(view)
        }

        private fun alignHorizontally(view: View, left: Int, right: Int, gravity: Int): Int {
            val lp = view.layoutParams as? MarginLayoutParams
            val leftMargin = lp?.leftMargin ?: 0
            val rightMargin = lp?.rightMargin ?: 0
            return when (Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> right - rightMargin - view.measuredWidth
                Gravity.CENTER_HORIZONTAL -> left + leftMargin + (right - left - leftMargin - rightMargin - view.measuredWidth) / 2
                else -> left + leftMargin
            }
        }

        private fun alignVertically(view: View, top: Int, bottom: Int, gravity: Int): Int {
            val lp = view.layoutParams as? MarginLayoutParams
            val topMargin = lp?.topMargin ?: 0
            val bottomMargin = lp?.bottomMargin ?: 0
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> bottom - bottomMargin - view.measuredHeight
                Gravity.CENTER_VERTICAL -> top + topMargin + (bottom - top - topMargin - bottomMargin - view.measuredHeight) / 2
                else -> top + topMargin
            }
        }
    }
}
