/*
 * Sorts raw feed items into typed wrappers so routing can dispatch on the class. of checks for an
 * ad first; contentOf then tests the item's kind flags in a fixed order and falls back to
 * UnsupportedItem. Articles and videos report a tracking address taken from the item's viewed
 * metric. An ad wraps both the carrying item and a separately classified content item, which
 * supplies the fallback for its tap address.
 */
package items

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink

/** An item the item router may open in its own way before the usual routing. */
interface RoutableItem

/** An item whose opening is counted at an address. */
interface TrackedItem {
    fun tracking(): ItemTracking?
}

/** Where the opening of an item is counted. */
class ItemTracking(private val url: String?) {
    fun url(): String? = url
}

/** A story read in an item screen or the browser. */
class ArticleItem(id: String, item: FeedItem) : ValidItem<FeedItem>(id, item), RoutableItem, TrackedItem {
    override fun tracking(): ItemTracking? = ItemKinds.trackingOf(legacyItem())
}

/** A video, played in the video player. */
class VideoItem(id: String, item: FeedItem) : ValidItem<FeedItem>(id, item), RoutableItem, TrackedItem {
    override fun tracking(): ItemTracking? = ItemKinds.trackingOf(legacyItem())
}

/** A set of images, shown in the album viewer. */
class AlbumItem(id: String, item: FeedItem) : ValidItem<FeedItem>(id, item), RoutableItem

/** A storyboard: a section of its own, opened in place. */
class StoryboardItem(id: String, item: FeedItem) : ValidItem<FeedItem>(id, item), RoutableItem

/** An item that stands for a section (a topic, a magazine...); opening it opens the section. */
class SectionItem(id: String, item: FeedItem, private val target: ValidSectionLink) : ValidItem<FeedItem>(id, item) {
    fun target(): ValidSectionLink = target
}

/** An ad: its creative, where a tap leads and counts, and the item it shows. */
class AdItem(id: String, item: FeedItem, private val ad: Ad, private val content: ValidItem<FeedItem>) :
    ValidItem<FeedItem>(id, item) {
    fun ad(): Ad = ad

    /** The addresses that count a tap: the ad's, else its item's. */
    fun clickUrls(): List<String> = ad.click_tracking_urls ?: legacyItem().clickTrackingUrls.orEmpty()

    /** Where a tap on the ad leads: the ad's click address, else its content's web address. */
    fun clickUrl(): String? = ad.click_value ?: content.legacyItem().sourceURL

    /** The item the ad shows, to be opened as if it were the tapped one. */
    fun contentItem(): ValidItem<FeedItem> = content
}

/** An item of a kind this app cannot open. */
class UnsupportedItem(id: String, item: FeedItem) : ValidItem<FeedItem>(id, item)

object ItemKinds {
    /** The item as the kind of [ValidItem] its type calls for; an item carrying an ad becomes an [AdItem]. */
    @JvmStatic
    fun of(id: String, item: FeedItem): ValidItem<FeedItem> {
        val ad = item.flintAd
        if (ad != null) {
            // The content is the ad's own item when it has one, else the carrying item itself,
            // which then serves as both the ad's item and its content.
            val shown = ad.item ?: item
            // The content keeps its own id unless that is null or empty, in which case it reuses
            // the ad's id; for example, an ad "a1" showing an item with id "" gets content id
            // "a1".
            return AdItem(id, item, ad, contentOf(shown.id?.takeIf { it.isNotEmpty() } ?: id, shown))
        }
        return contentOf(id, item)
    }

    private fun contentOf(id: String, item: FeedItem): ValidItem<FeedItem> = when {
        // Order matters: a storyboard that is also flagged as a section becomes a StoryboardItem,
        // and an album also flagged as a video becomes an AlbumItem.
        item.isStoryBoard || item.isStoryboardSection -> StoryboardItem(id, item)
        // A section item whose link can't be converted becomes unsupported, so a SectionItem
        // always has a target.
        item.isSection -> item.section?.toValidSectionLink()?.let { SectionItem(id, item, it) } ?: UnsupportedItem(id, item)
        item.isAlbum -> AlbumItem(id, item)
        item.isVideo -> VideoItem(id, item)
        item.isPost || item.isStatus || item.isImage || item.isAudio || item.isRoundUp -> ArticleItem(id, item)
        else -> UnsupportedItem(id, item)
    }

    /** An item's opening is counted at its "viewed" metric address, when it has one. */
    internal fun trackingOf(item: FeedItem): ItemTracking? = item.metricValues?.viewed?.let { ItemTracking(it) }
}
