/*
 * Opens a feed item directly: videos go to the video player, and everything else to a plain view
 * intent.
 */
package util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.FLLog
import video.VideoPlayer

/** Opens an item on its own: a video in the video player, anything else at its address. */
object ItemNavigation {
    @JvmStatic
    fun openItem(activity: Activity, item: FeedItem, navFrom: String) {
        // An item without a sourceURL returns at once, without logging.
        val url = item.sourceURL ?: return
        if (item.isVideo) {
            // The player gets a new video info that holds only the address.
            VideoPlayer.play(activity, Ad.VideoInfo().apply { this.url = url }, null)
        } else {
            try {
                // The navigation source rides along as an extra, and a missing handler is logged
                // rather than thrown.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("extra_nav_from", navFrom))
            } catch (e: ActivityNotFoundException) {
                FLLog.main.info("Nothing opens $url")
            }
        }
    }
}
