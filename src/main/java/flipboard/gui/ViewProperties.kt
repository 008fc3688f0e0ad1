/*
 * Each helper returns a Lazy meant for "by"; the value is computed on the first read and then
 * cached.
 */
package flipboard.gui

import android.content.res.Resources
import android.view.View
import androidx.annotation.IdRes

/** Property delegates for views: values read from resources on first use. */
object ViewProperties {
    fun lazyDimension(resources: Resources, id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

    /** The child of [view] with that id, looked up on first use (after the view's layout was inflated) and kept. */
    fun <V : View> bindView(view: View, @IdRes id: Int): Lazy<V> =
        lazy(LazyThreadSafetyMode.NONE) { view.findViewById<V>(id) ?: throw IllegalStateException("View (id $id) not found") }
}
