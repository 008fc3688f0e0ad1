package util

import android.content.res.Resources

/** Screen facts in density-independent pixels. */
object ContextHelper {
    @JvmStatic
    fun screenWidthDp(): Int = Resources.getSystem().configuration.screenWidthDp

    @JvmStatic
    fun screenHeightDp(): Int = Resources.getSystem().configuration.screenHeightDp
}
