package app.commentary

/** Maps a list index to the value the selector gives for the item at that index. */
class ItemKeyMapper(private val keySelector: Function1<Any?, Any?>, private val items: List<*>) :
    Function1<Int, Any?> {
    fun mapItem(index: Int): Any? {
        // Throws if index is outside items; the selector may return null.
        val comment = this.items[index]
        return this.keySelector(comment)
    }

    override fun invoke(p1: Int): Any? = this.mapItem(p1)
}
