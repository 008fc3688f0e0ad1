package ext

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/** Colour filters for icons. */
object ColorFilters {
    /** Paints an icon's shape in [color]. */
    @JvmStatic
    fun tint(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
