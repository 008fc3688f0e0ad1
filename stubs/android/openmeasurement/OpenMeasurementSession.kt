// Stand-in for the ad-viewability measurement SDK: no SDK is present; a session only keeps and logs its own state.
package openmeasurement

import android.content.Context
import android.util.Log
import android.view.View
import flipboard.util.FLLog

/**
 * A measurement session for an ad shown in [view], verified by the scripts of [verification]: started when the
 * page appears, an impression recorded then, finished when the page closes. A finished session takes no more calls.
 */
class OpenMeasurementSession private constructor(private val view: View, val verification: List<String>) {
    var isStarted = false
        private set
    var impressions = 0
        private set
    var isFinished = false
        private set

    fun start() {
        if (isStarted || isFinished) return
        isStarted = true
        Log.d(FLLog.tag, "Measurement session started for ${view.javaClass.simpleName} (${verification.size} verification scripts)")
    }

    fun recordImpression() {
        if (!isStarted || isFinished) return
        impressions++
        Log.d(FLLog.tag, "Measurement impression $impressions recorded")
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        Log.d(FLLog.tag, "Measurement session finished after $impressions impressions")
    }

    companion object {
        /** A session for [view], or null when there is nothing to verify. */
        @JvmStatic
        fun create(view: View, context: Context, verification: List<String>?): OpenMeasurementSession? =
            if (verification.isNullOrEmpty()) null else OpenMeasurementSession(view, verification)
    }
}
