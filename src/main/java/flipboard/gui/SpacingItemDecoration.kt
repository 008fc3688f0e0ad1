/*
 * Adds left and right offsets to RecyclerView items. Each inner item gets half of horizontalSpace
 * on both sides, so neighbours share one gap. The first item's left and the last item's right get
 * edgeSpace, which defaults to horizontalSpace.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
        horizontalSpace: Int,
        private val edgeSpace: Int = horizontalSpace
) : RecyclerView.ItemDecoration() {

    /**
     * Integer division: a horizontalSpace of 15 gives 7 per side, so the inner gap is 14.
     */
    private val halfHorizontalSpace = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With no adapter, no offsets are set.
        val adapter = parent.adapter ?: return
        val currentIndex = parent.getChildAdapterPosition(view)
        // A single item takes this branch and gets edgeSpace on both sides.
        if (currentIndex == 0) {
            outRect.set(edgeSpace, 0, if (adapter.itemCount == 1) edgeSpace else halfHorizontalSpace, 0)
        } else if (currentIndex == adapter.itemCount - 1) {
            outRect.set(halfHorizontalSpace, 0, edgeSpace, 0)
        } else {
            outRect.set(halfHorizontalSpace, 0, halfHorizontalSpace, 0)
        }
    }
}
