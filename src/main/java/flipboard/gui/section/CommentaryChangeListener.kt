package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Refreshes the action bar when the commentary of a feed item changes.
 */
internal class CommentaryChangeListener(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        val flipboard = FlipboardManager.getInstance()
        // The action bar is refreshed on the main thread, whichever thread reports the change.
        flipboard.postOnMainThread { refreshItem(actionBar, item) }
    }

    private fun refreshItem(actionBar: ItemActionBar, item: FeedItem) {
        ItemActionBar.updateCommentary(actionBar, item)
    }
}
