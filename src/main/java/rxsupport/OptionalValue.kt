package rxsupport

/** Carries a value that may be null through a stream (streams can't carry null itself). */
data class OptionalValue<T>(val value: T?) {
    /** The value, or null when absent. */
    fun get(): T? = value
}
