/*
 * Starts an activity that views a feed item's source address, passing the item, section and
 * navigation source as intent extras. createIntent builds a view intent without data.
 * startWithOptions fills in the item's address when the intent has none, then starts it for a
 * result.
 */
package util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FLLog

/** Opens an item to read: its web address, shown by whatever on the device views it. */
object ItemActivities {
    /** The intent that opens item [itemId] of [sectionId]; its address is set when it is started. */
    @JvmStatic
    fun createIntent(activity: FlipboardActivity, itemId: String, sectionId: String, navFrom: String, openSocialCard: Boolean): Intent =
        Intent(Intent.ACTION_VIEW)
            .putExtra("extra_item_id", itemId)
            .putExtra("sid", sectionId)
            .putExtra("extra_nav_from", navFrom)
            .putExtra("extra_open_social_card", openSocialCard)

    @JvmStatic
    fun start(activity: FlipboardActivity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) {
        startWithOptions(activity, item, section, intent, requestCode, null)
    }

    /** Starts [intent] at [item]'s address; an item without one, or with nothing to view it, opens nothing. */
    @JvmStatic
    fun startWithOptions(activity: FlipboardActivity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) {
        // An item without a sourceURL is logged and nothing is started.
        val url = item.sourceURL ?: run {
            FLLog.main.info("Item ${item.id} of ${section.remoteId} has no address to open")
            return
        }
        // A data URI already set on the intent is kept, so callers can supply a different address.
        if (intent.data == null) intent.data = Uri.parse(url)
        try {
            // When no app can handle the view intent, the exception is caught and logged instead
            // of crashing.
            activity.startActivityForResult(intent, requestCode, options)
        } catch (e: ActivityNotFoundException) {
            FLLog.main.info("Nothing opens $url")
        }
    }
}
