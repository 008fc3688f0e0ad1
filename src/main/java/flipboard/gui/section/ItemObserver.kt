/*
 * Posts each commentary change to the UI thread and rebinds the attribution there, skipping
 * attribution views that are no longer attached to a window.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Shows an item's tablet attribution again when the item's commentary changes, on the main thread.
 */
internal class ItemObserver(private val attribution: AttributionTablet) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.runOnUiThread {
            if (attribution.isAttachedToWindow) {
                attribution.rebind()
            }
        }
    }
}
