package app.commentary

/** Maps a list index to the value the selector gives for the item at that index. */
class ItemKeyMapper(private val keySelector: Function1<Any?, Any?>, private val items: List<*>) :
    Function1<Int, Any?> {
    fun mapItem(index: Int): Any? {
        // Throws if index is outside items; the selector may return null.
        val item = items[index]
        return keySelector(item)
    }

    override fun invoke(index: Int): Any? = mapItem(index)
}
