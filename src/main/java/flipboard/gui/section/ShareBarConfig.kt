/*
 * Describes a share bar: the view it anchors to and which actions it shows; its only case,
 * FeedItemShareBar, adds the item and defaults every action flag to false.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ShareBarConfig(val anchorView: View,
                            val showLike: Boolean,
                            val showFlip: Boolean,
                            val showShare: Boolean) {
    class FeedItemShareBar(val item: FeedItem,
                           anchorView: View,
                           showLike: Boolean = false,
                           showFlip: Boolean = false,
                           showShare: Boolean = false)
        : ShareBarConfig(anchorView, showLike, showFlip, showShare)

}
