/*
 * Splits the count into hours, minutes and seconds with integer division; for example, 3725 gives
 * 1 h, 2 min and 5 s, shown as "1:02:05".
 */
package helpers

/** Formats lengths of media for display. */
object GroupType {
    /** [seconds] as "m:ss", or "h:mm:ss" from an hour up; e.g. 75 gives "1:15". */
    @JvmStatic
    fun formatDuration(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val remainingSeconds = seconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, remainingSeconds) else "%d:%02d".format(minutes, remainingSeconds)
    }
}
