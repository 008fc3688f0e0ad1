/*
 * An extension that forwards four margins to setMargins in left, top, right, bottom order.
 */
package flipboard.gui

import android.view.ViewGroup

/** Sets all four margins at once. */
fun ViewGroup.MarginLayoutParams.applyMargins(left: Int, top: Int, right: Int, bottom: Int) {
    setMargins(left, top, right, bottom)
}
