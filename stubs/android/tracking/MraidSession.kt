// Stand-in for the Open Measurement SDK's session of an MRAID ad: no measurement vendor is present, so it only keeps its state.
package tracking

import android.webkit.WebView

/** A measurement session over an ad's web view: started when the ad is seen, closed when it leaves. */
class MraidSession private constructor(val webView: WebView) {
    var isTracking = false
        private set
    var isClosed = false
        private set

    fun startTracking() {
        if (!isClosed) isTracking = true
    }

    fun close() {
        isTracking = false
        isClosed = true
    }

    companion object {
        @JvmStatic
        fun create(webView: WebView): MraidSession = MraidSession(webView)
    }
}
