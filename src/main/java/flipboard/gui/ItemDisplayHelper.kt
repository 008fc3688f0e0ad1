/*
 * Picks the source name shown for a feed item from its service id, the configured service names
 * and its source domain.
 */
package flipboard.gui

import android.content.Context
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/** What the app shows of an item besides its content. */
object ItemDisplayHelper {
    /**
     * The name of where the item comes from: its service's name as the configuration gives it, else the site it
     * was published on, else the service's id. Null for the app's own items with no site.
     */
    @JvmStatic
    fun getServiceName(context: Context, item: FeedItem): String? {
        val service = item.service
        // Looks up the service's configured entry; a display name equal to the raw id counts as
        // not configured.
        val configured = service?.let { FlipboardManager.instance.configServiceById(it).displayName }
        return when {
            configured != null && configured != service -> configured
            item.sourceDomain != null -> item.sourceDomain
            // Items of the app's own service with no domain show no source; any other service
            // falls back to its id.
            service == null || service == "flipboard" -> null
            else -> service
        }
    }
}
