package flipboard.gui

import android.content.res.Resources

/** Property delegates for views: values read from resources on first use. */
object ViewProperties {
    fun lazyDimension(resources: Resources, id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }
}
