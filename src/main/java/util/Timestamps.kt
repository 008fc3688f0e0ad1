package util

import android.content.Context
import android.text.format.DateUtils

/**
 * A time the server gave in seconds since 1970, told relative to now ("5 minutes ago"); [abbreviate] gives the
 * short form ("5 min. ago").
 */
fun formatTimestamp(timestampSeconds: Long, context: Context, abbreviate: Boolean): String {
    val millis = timestampSeconds * DateUtils.SECOND_IN_MILLIS
    val flags = if (abbreviate) DateUtils.FORMAT_ABBREV_RELATIVE else 0
    return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags).toString()
}
