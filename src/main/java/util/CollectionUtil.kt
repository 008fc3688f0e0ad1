package util

/** Collection helpers. */
object CollectionUtil {
    /** True when [collection] exists and holds at least one element. */
    @JvmStatic
    fun hasItems(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()
}
