package util

import android.os.Build

/** Helpers for the app's web content. */
object LayoutUtils {
    /** The user agent the app's web views send: the web view's own one with the app and device named after it. */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(baseUserAgent: String): String =
        "$baseUserAgent MagazineReader/Android (${Build.MANUFACTURER}; ${Build.MODEL}; Android ${Build.VERSION.RELEASE})"
}
