/*
 * Formats timestamps as relative "time ago" strings through Android's DateUtils.
 */
package time

import android.content.Context
import android.text.format.DateUtils

/** Dates as the app shows them. */
object TimeFormatter {
    /** Times below this are in seconds (the server's unit), above it in milliseconds. */
    private const val MAX_SECONDS = 100_000_000_000L

    /**
     * How long ago [time] was ("5 minutes ago", "Yesterday", a date for older ones), [abbreviated] ("5 min. ago") or
     * not. [time] is in seconds or milliseconds since the epoch. Null when there is no time (0 or less).
     */
    @JvmStatic
    fun formatRelative(time: Long, context: Context, abbreviated: Boolean): String? {
        if (time <= 0) return null
        // E.g. 1,700,000,000 is below the threshold, so it is read as seconds and becomes
        // 1,700,000,000,000 ms. A value already in milliseconds is kept as is.
        val millis = if (time < MAX_SECONDS) time * DateUtils.SECOND_IN_MILLIS else time
        val now = System.currentTimeMillis()
        val flags = if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE or DateUtils.FORMAT_ABBREV_ALL else 0
        // Clamping to now shows a future time as the present instead of "in …". Minute resolution
        // keeps the output from counting seconds.
        return DateUtils.getRelativeTimeSpanString(minOf(millis, now), now, DateUtils.MINUTE_IN_MILLIS, flags).toString()
    }
}
