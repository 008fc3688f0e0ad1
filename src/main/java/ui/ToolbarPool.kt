/*
 * Keeps a bounded list of detached toolbars so they can be reused.
 */
package ui

import android.view.View
import flipboard.gui.actionbar.FLToolbar

/**
 * Toolbars of pages that were taken down, kept (up to [capacity]) for the next pages to take instead of
 * inflating new ones. A page takes one by removing it from [getViews].
 */
class ToolbarPool(private val capacity: Int) {
    private val views = mutableListOf<View>()

    fun getViews(): MutableList<View> = views

    /** Keeps [toolbar] for reuse when it is detached, not kept already, and the pool has room. */
    fun recycle(toolbar: FLToolbar) {
        // A toolbar that still has a parent can't be added to another one, so it is refused. The
        // membership check keeps duplicates out, and once capacity is reached any further toolbars
        // are simply not kept.
        if (toolbar.parent == null && toolbar !in views && views.size < capacity) {
            views.add(toolbar)
        }
    }
}
