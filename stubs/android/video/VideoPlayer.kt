// Stand-in for the app's video player: hands the video to the device's own player.
package video

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.Ad
import flipboard.service.Section
import flipboard.util.FLLog

/** Plays a video full screen. */
object VideoPlayer {
    /** Plays [videoInfo]'s video (nothing when it has no address); [section] is where it was started from. */
    @JvmStatic
    fun play(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        val url = videoInfo.url ?: return
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .putExtra("extra_section_id", section?.remoteId)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FLLog.main.info("No video player for $url")
        }
    }
}
