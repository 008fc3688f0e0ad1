/*
 * The contract between a floating view and its manager: the view itself, how far it may collapse,
 * the key it is stored under, a callback for the current collapse offset, and a way to report
 * dismissal by that key.
 */
package flipboard.gui

import android.view.View

/**
 * A view that [FloaterManager] floats over a list row: it follows the row as the list scrolls, stays pinned at the
 * top (collapsing by up to [collapseDistance]) once the row leaves, and may be dismissed by the user.
 */
interface Floater<T : View> {
    val view: T

    /** How far the floater may shrink upwards while pinned, in pixels. */
    val collapseDistance: Float

    /** The key the manager keeps the floater under; reported back when the user dismisses it. */
    var floaterPosition: Int

    /** The current collapse offset (0 = not collapsed, down to -collapseDistance). */
    fun onFloaterTranslation(translation: Float)

    /** The listener to tell (with [floaterPosition]) when the user dismisses the floater; null to stop telling. */
    fun setOnFloaterDismissListener(listener: FloaterPositionListener?)
}
