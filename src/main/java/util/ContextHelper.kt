/*
 * Reads the display size and a doubled off-screen distance from the system resources, and resolves
 * integer theme attributes from a context.
 */
package util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/** The screen's size (in density-independent pixels), a distance past its edges, and integer theme values. */
object ContextHelper {
    @JvmStatic
    fun screenWidthDp(): Int = Resources.getSystem().configuration.screenWidthDp

    @JvmStatic
    fun screenHeightDp(): Int = Resources.getSystem().configuration.screenHeightDp

    /** A distance that moves a view surely off any screen: twice the longer side of the display, in pixels. */
    @JvmStatic
    fun offscreenDistance(): Int = 2 * Resources.getSystem().displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }

    /** The integer a theme attribute of [context] holds, or null when the theme does not set it to an integer. */
    @JvmStatic
    fun resolveInt(attr: Int, context: Context): Int? {
        val value = TypedValue()
        // References are followed, so an attribute that points to an integer resource yields that
        // resource's value.
        if (!context.theme.resolveAttribute(attr, value, true)) return null
        // Every integer type qualifies, including booleans and colours. A dimension or string
        // attribute yields null rather than its raw data.
        return if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) value.data else null
    }
}
