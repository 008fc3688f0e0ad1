package utils

import android.os.SystemClock

/**
 * Follows whether a page is shown: [setActive] true makes it appear ([Listener.onPageAppear]); false after that
 * closes it and tells how long it was shown ([Listener.onPageClosed]). Repeated calls with the same value do nothing.
 */
class ViewLifecycle(private val listener: Listener) {
    interface Listener {
        fun onPageAppear()
        fun onPageClosed(timeSpentMillis: Long)
    }

    private var activeSince = -1L

    val isActive: Boolean
        get() = activeSince >= 0

    fun setActive(active: Boolean) {
        if (active && activeSince < 0) {
            activeSince = SystemClock.elapsedRealtime()
            listener.onPageAppear()
        } else if (!active && activeSince >= 0) {
            val timeSpent = SystemClock.elapsedRealtime() - activeSince
            activeSince = -1L
            listener.onPageClosed(timeSpent)
        }
    }
}
