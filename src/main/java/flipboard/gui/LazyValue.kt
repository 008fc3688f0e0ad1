package flipboard.gui

import fc.d_2
import jc.l_2

private class LazyValue<T, V>(private val initializer: (thisRef: T, property: l_2<*>) -> V) : d_2<T, V> {
    private object Sentinel

    /**
     * The Sentinel marks the uncomputed state, so a null result is cached and the initializer is
     * not run again.
     */
    private var value: Any? = Sentinel

    override fun a(thisRef: T, property: l_2<*>): V {
        if (this.value == Sentinel) {
            this.value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
