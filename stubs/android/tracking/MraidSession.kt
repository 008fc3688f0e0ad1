// Stand-in for the Open Measurement SDK's session of an MRAID ad: no measurement vendor is present, so it measures nothing.
package tracking

import android.webkit.WebView

/** A measurement session over an ad's web view: started when the ad is seen, closed when it leaves. */
class MraidSession private constructor() {
    fun startTracking() {}

    fun close() {}

    companion object {
        @JvmStatic
        fun create(webView: WebView): MraidSession = MraidSession()
    }
}
