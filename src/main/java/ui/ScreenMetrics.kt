/*
 * Reads the display's pixel size from the system resources, so no Context is needed.
 */
package ui

import android.content.res.Resources

/** The screen's size in pixels. */
object ScreenMetrics {
    @JvmStatic
    fun screenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
