/*
 * Keeps each floater's entry in FloaterManager in step with the RecyclerView row that hosts it.
 * When a row with a FloaterViewHolder attaches, its floaterPosition() selects the entry in
 * getFloaters(), which receives the row view and absolute adapter position. When the row detaches,
 * only the view is cleared.
 */
package flipboard.gui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ChildAttachListener internal constructor(
    private val recyclerView: RecyclerView,
    private val floaterManager: FloaterManager
) : RecyclerView.OnChildAttachStateChangeListener {

    override fun onChildViewDetachedFromWindow(view: View) {
        val holder = recyclerView.getChildViewHolder(view)
        if (holder is FloaterViewHolder) {
            val holderFloaterPosition = holder.floaterPosition()
            val floaterInfo = floaterManager.getFloaters()[holderFloaterPosition]
            if (floaterInfo != null) {
                // The position is kept, so layoutFloater goes on using the last row top it stored
                // from this view.
                floaterInfo.attachedView = null
            }
        }
    }

    override fun onChildViewAttachedToWindow(view: View) {
        val holder = recyclerView.getChildViewHolder(view)
        if (holder is FloaterViewHolder) {
            val holderFloaterPosition = holder.floaterPosition()
            val floaterInfo = floaterManager.getFloaters()[holderFloaterPosition]
            if (floaterInfo != null) {
                floaterInfo.attachedView = holder.itemView
                // Until the first attach, the position stays NO_POSITION and layoutFloater keeps
                // the floater hidden.
                floaterInfo.position = holder.absoluteAdapterPosition
            }
        }
    }
}
