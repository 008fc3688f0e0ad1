/*
 * Provides static colour, tint and toast helpers for Java callers.
 */
package uitools

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

/** Colours and tints. */
object ThemeUtils {
    /** The colour resource [id]. */
    @JvmStatic
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    /** Blends [color] into [drawable] with [mode]. */
    @JvmStatic
    fun applyTint(drawable: Drawable, color: Int, mode: BlendModeCompat) {
        // This replaces any colour filter the drawable had. The compat factory returns null when
        // the platform lacks the mode, and setting null clears the filter.
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode)
    }

    /** Shows [message] briefly over the app. */
    @JvmStatic
    fun showToast(context: Context, message: String) {
        // Unlike the theme package's version, this takes the message text itself rather than a
        // string resource id.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
