package util

import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import video.VideoPlayer

/** Starts the video player for an item of a section. */
object VideoPlayers {
    @JvmStatic
    fun play(
        activity: FlipboardActivity,
        sectionId: String,
        sectionLinkRemoteId: String?,
        itemId: String?,
        item: FeedItem,
        videoUrl: String?,
        navFrom: String,
        autoPlay: Boolean,
        fromAd: Boolean,
    ) {
        val section = FlipboardManager.instance.user.findSection(sectionLinkRemoteId ?: sectionId)
        VideoPlayer.play(activity, Ad.VideoInfo().apply { url = videoUrl ?: item.videoUrl }, section)
    }
}
