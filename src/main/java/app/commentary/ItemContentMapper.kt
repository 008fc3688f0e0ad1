package app.commentary

/** Maps a list index to the value the selector gives for the item at that index. */
class ItemContentMapper(private val contentSelector: Function1<Any?, Any?>, private val items: List<*>) :
    Function1<Int, Any?> {
    fun mapItem(index: Int): Any? {
        // Looks up by position, so index must stay below items.size; null results pass through.
        val item = items[index]
        return contentSelector(item)
    }

    override fun invoke(index: Int): Any? = mapItem(index)
}
