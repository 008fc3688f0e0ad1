package util

import android.os.SystemClock

/**
 * Tells a view's [Listener] when the view comes on screen (an impression) and, when it leaves, how long it was
 * seen. The host says when the view becomes active or inactive.
 */
class VisibilityHelper(private val listener: Listener) {
    interface Listener {
        fun onViewFinished(timeSpentMillis: Long)
        fun onImpression()
    }

    private var activeSince = -1L

    fun onActiveChanged(active: Boolean) {
        if (active && activeSince < 0) {
            activeSince = SystemClock.elapsedRealtime()
            listener.onImpression()
        } else if (!active && activeSince >= 0) {
            val timeSpent = SystemClock.elapsedRealtime() - activeSince
            activeSince = -1L
            listener.onViewFinished(timeSpent)
        }
    }
}
