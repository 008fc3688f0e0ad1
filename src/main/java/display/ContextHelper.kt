package display

import android.content.Context

/** Display measures. */
object ContextHelper {
    /** [dp] density-independent pixels as pixels of [context]'s display. */
    @JvmStatic
    fun toPixels(dp: Int, context: Context): Int = Math.round(dp * context.resources.displayMetrics.density)
}
