/*
 * Provides a singleton to send through streams in place of null, and a list check that accepts
 * null.
 */
package toolbox

/** Stands for "no value" in streams, which cannot carry null. */
object NullPlaceholder {
    @JvmStatic
    fun get(): NullPlaceholder = this
}

/** True for a list that has at least one element. */
fun <T> List<T>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
