package app.commentary

/** Maps a list index to the value the selector gives for the item at that index. */
class ItemTypeMapper(private val typeSelector: Function1<Any?, Any?>, private val items: List<*>) :
    Function1<Int, Any?> {
    fun mapItem(index: Int): Any? {
        // The index must lie within items; selector results, null included, pass through.
        val item = items[index]
        return typeSelector(item)
    }

    override fun invoke(index: Int): Any? = mapItem(index)
}
