package flipboard.gui

import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

private class LazyValue<T, V>(private val initializer: (thisRef: T, property: KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private object Sentinel

    /**
     * The Sentinel marks the uncomputed state, so a null result is cached and the initializer is
     * not run again.
     */
    private var value: Any? = Sentinel

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == Sentinel) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}

/** The child view of that id, looked up on first use (after the view's layout was inflated) and kept. */
fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> =
    LazyValue { thisRef, property -> thisRef.findViewById<V>(id) ?: throw IllegalStateException("View ${property.name} (id $id) not found") }

/** A dimension of the view's resources in pixels, read on first use. */
fun View.lazyDimen(@DimenRes id: Int): ReadOnlyProperty<View, Int> =
    LazyValue { thisRef, _ -> thisRef.resources.getDimensionPixelSize(id) }

/** A colour of the view's resources, read on first use. */
fun View.lazyColor(@ColorRes id: Int): ReadOnlyProperty<View, Int> =
    LazyValue { thisRef, _ -> ContextCompat.getColor(thisRef.context, id) }

/** The view of that id in a list row's view, looked up on first use and kept. */
fun <V : View> RecyclerView.ViewHolder.bindItemView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    LazyValue { thisRef, property -> thisRef.itemView.findViewById<V>(id) ?: throw IllegalStateException("View ${property.name} (id $id) not found") }
