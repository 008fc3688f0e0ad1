package helpers

/** Formats lengths of media for display. */
object GroupType {
    /** [seconds] as "m:ss", or "h:mm:ss" from an hour up; e.g. 75 gives "1:15". */
    @JvmStatic
    fun formatDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
