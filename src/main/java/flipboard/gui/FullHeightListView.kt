/*
 * A ListView that measures every row and takes their total height, for use where an outer view
 * scrolls.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/** A ListView inside a scrolling list: it takes the height of all its rows instead of scrolling itself. */
class FullHeightListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Shifting by 2 keeps the size within the bits MeasureSpec leaves for it, as its top two
        // bits hold the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
