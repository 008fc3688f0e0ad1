package flipboard.service

import android.view.View
import flipboard.model.Ad
import flipboard.toolbox.EventBus
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/** Counts ads: requests each tracking address of an ad event, off the main thread, and tells listeners of each ad shown. */
object AdTrackingHelper {
    enum class MetricType { IMPRESSION, VIEWED, DISPLAY }

    /** An ad ready to show: the ad and, for ads that bring their own, its view. */
    class AdHolder(@JvmField val ad: Ad, @JvmField val adView: View? = null)

    @JvmField
    val adEventBus = EventBus<Ad>()

    private val http = OkHttpClient()

    private fun hit(url: String) {
        Completable.fromAction { http.newCall(Request.Builder().url(url).build()).execute().close() }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }

    @JvmStatic
    fun trackDisplay(url: String, adId: String?, isRetry: Boolean, isPrefetch: Boolean) = hit(url)

    @JvmStatic
    fun trackViewed(url: String, timeSpentMillis: Long, itemsOnPage: Int, impressions: Int, fullScreen: Boolean) =
        hit("$url${if ('?' in url) '&' else '?'}time_spent=$timeSpentMillis&items=$itemsOnPage&impressions=$impressions")

    @JvmStatic
    fun trackImpression(value: String?, type: MetricType, urls: List<String>?, ad: Ad, view: View?) {
        urls?.forEach { hit(it) }
        adEventBus.post(ad)
    }
}
