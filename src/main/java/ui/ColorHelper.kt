/*
 * Parses colour strings and falls back to transparent, because Color.parseColor throws on
 * malformed input.
 */
package ui

import android.graphics.Color

object ColorHelper {
    /** The colour of a "#rrggbb" string from the server; transparent when there is none or it can't be read. */
    @JvmStatic
    fun parseColor(color: String?): Int = color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.TRANSPARENT
}
