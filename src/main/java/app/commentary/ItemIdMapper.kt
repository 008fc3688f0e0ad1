package app.commentary

/** Maps a list index to the value the selector gives for the item at that index. */
class ItemIdMapper(private val idSelector: Function1<Any?, Any?>, private val items: List<*>) :
    Function1<Int, Any?> {
    fun mapItem(index: Int): Any? {
        // An index outside items throws; the selected value is returned unchanged, even null.
        val item = items[index]
        return idSelector(item)
    }

    override fun invoke(index: Int): Any? = mapItem(index)
}
