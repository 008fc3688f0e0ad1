/*
 * Collects the usable image of each child of an album, or of the item itself when it has no
 * children. Stacks them under an optional title in a scrolling column and shows that column in a
 * full-screen dialog that back dismisses. Each image view loads asynchronously and takes its
 * height from the picture's shape.
 */
package flipboard.util

import android.app.Dialog
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem

/** Shows the images of an album, one under the other, over the screen. */
object AlbumViewer {
    @JvmStatic
    fun open(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
        // Entries without an available image are dropped, so the logged count can be lower than
        // the album's size, even zero.
        val images = (item.items ?: listOf(item)).mapNotNull { it.availableImage }
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        item.strippedTitle?.takeIf { it.isNotBlank() }?.let { title ->
            column.addView(TextView(activity).apply { text = title; setPadding(32, 32, 32, 16) })
        }
        images.forEach { image ->
            val view = ImageView(activity).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            column.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            ImageLoader.with(activity).load(image).fit().into(view)
        }
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(ScrollView(activity).apply { addView(column) })
            setCancelable(true)
        }.show()
        FLLog.main.info("Album ${item.id} opened from $navFrom with ${images.size} images")
    }
}
