/*
 * Sealed holder pairing an optional service name with an optional view; FeedItemViewHolder's
 * service defaults to its item's service.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ItemViewHolder(val service: String?, val itemView: View?) {

    class FeedItemViewHolder(val item: FeedItem, service: String? = item.service, itemView: View?) :
        ItemViewHolder(service, itemView)
}
