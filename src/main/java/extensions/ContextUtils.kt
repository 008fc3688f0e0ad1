/*
 * Walks a context's chain of base contexts until it meets an activity. A null context, or a base
 * that is not a wrapper, ends the walk with null.
 */
package extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** Helpers on contexts. */
object ContextUtils {
    /** The activity [context] belongs to, or null when it belongs to none (e.g. the application). */
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
