// Stand-in for the MRAID ad renderer: a web view that runs the ad's script and passes its MRAID requests on; no full MRAID bridge.
package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad. The ad's requests arrive as navigations to `mraid://open?url=…`, `mraid://playVideo?url=…`,
 * `mraid://expand`, `mraid://close`, or to `tel:` / `sms:` addresses (only when that feature is supported), and
 * are handed to the callbacks the host set.
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class Feature { TEL, SMS }

    val webView: WebView = WebView(context)
    var supportedFeatures: List<Feature> = emptyList()
    private var userAgentFormatter: ((String) -> String)? = null
    private var openBrowser: ((String) -> Unit)? = null
    private var callTel: ((String) -> Unit)? = null
    private var sendSms: ((String) -> Unit)? = null
    private var playVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null

    /** True while the ad is expanded (until it closes or Back is pressed). */
    var isExpanded = false
        private set

    init {
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleRequest(url)

            override fun onPageFinished(view: WebView, url: String?) {
                onLoaded?.invoke()
            }
        }
    }

    fun setUserAgentFormatter(formatter: (String) -> String) {
        userAgentFormatter = formatter
    }

    fun setMraidNativeFeatureOpenBrowser(callback: (String) -> Unit) { openBrowser = callback }
    fun setMraidNativeFeatureCallTel(callback: (String) -> Unit) { callTel = callback }
    fun setMraidNativeFeatureSendSms(callback: (String) -> Unit) { sendSms = callback }
    fun setMraidNativeFeaturePlayVideo(callback: (String) -> Unit) { playVideo = callback }
    fun setMraidViewLoaded(callback: () -> Unit) { onLoaded = callback }
    fun setMraidViewExpanded(callback: () -> Unit) { onExpanded = callback }
    fun setMraidViewClosed(callback: () -> Unit) { onClosed = callback }

    /** Loads the ad's script (HTML); [preEmbedded] says the script carries its own measurement code. */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadScript(script: String, preEmbedded: Boolean) {
        webView.settings.javaScriptEnabled = true
        userAgentFormatter?.let { webView.settings.userAgentString = it(webView.settings.userAgentString ?: "") }
        webView.loadDataWithBaseURL(null, script, "text/html", "UTF-8", null)
    }

    /** Handles one request of the ad; false for an address that is no MRAID request. */
    fun handleRequest(url: String): Boolean {
        val uri = Uri.parse(url)
        when (uri.scheme) {
            "mraid" -> when (uri.host) {
                "open" -> uri.getQueryParameter("url")?.let { openBrowser?.invoke(it) }
                "playVideo" -> uri.getQueryParameter("url")?.let { playVideo?.invoke(it) }
                "expand" -> expand()
                "close" -> close()
                else -> return false
            }
            "tel" -> if (Feature.TEL in supportedFeatures) callTel?.invoke(url) else return false
            "sms", "smsto" -> if (Feature.SMS in supportedFeatures) sendSms?.invoke(url) else return false
            "http", "https" -> openBrowser?.invoke(url)
            else -> return false
        }
        return true
    }

    fun expand() {
        if (isExpanded) return
        isExpanded = true
        onExpanded?.invoke()
    }

    fun close() {
        if (!isExpanded) return
        isExpanded = false
        onClosed?.invoke()
    }

    /** Back closes an expanded ad; returns whether it did. */
    fun handleBackPressed(): Boolean {
        if (!isExpanded) return false
        close()
        return true
    }

    fun destroy() {
        removeView(webView)
        webView.destroy()
    }
}
