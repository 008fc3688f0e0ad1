/*
 * Switches to the main thread, takes the legacy item, and asks the app's media service store to
 * toggle playback by item id, preferring the H.264 URL to the source URL.
 */
package flipboard.gui.section.item

import flipboard.model.FeedItem
import flipboard.service.Section
import items.ValidItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import media.ServiceStore

/** Plays [item] of [section] in the app's audio player, or pauses it when it is the one playing. */
suspend fun playItem(audioView: AudioView, item: ValidItem<FeedItem>, section: Section) {
    withContext(Dispatchers.Main) {
        val feedItem = item.legacyItem()
        ServiceStore.get(audioView.context).toggle(item.id, feedItem.h264URL ?: feedItem.sourceURL)
    }
}
