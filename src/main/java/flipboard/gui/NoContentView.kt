/*
 * A placeholder for a section page with nothing to show. It binds like any post item through
 * PostItemHost, keeps the item and section it is given, and switches between a progress bar and a
 * message. The message text is rebuilt whenever the section or the loading state changes.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.item.PostItemHost
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The one item of a section page that has nothing to show yet: a loading indicator while the section loads,
 * then a line saying the section has nothing in it yet.
 */
class NoContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), PostItemHost {
    private var item: FeedItem? = null
    /**
     * Starts true, so progress shows until someone calls setLoading(false).
     */
    private var loading = true

    /** The section that has no content; its title goes in the message. */
    var section: Section? = null
        set(value) {
            field = value
            updateMessage()
        }

    private val progress: ProgressBar by lazy { findViewById(R.id.no_content_progress) }
    private val message: TextView by lazy { findViewById(R.id.no_content_text) }

    /**
     * Applies the stored loading state once the child views exist.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        setLoading(loading)
    }

    /** Shows the loading indicator while [loading], the "nothing here yet" message after. */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        message.visibility = if (loading) View.GONE else View.VISIBLE
        updateMessage()
    }

    fun isLoading(): Boolean = loading

    private fun updateMessage() {
        val title = section?.getTitle()
        // A null or blank title uses the generic message; otherwise the title is formatted into
        // the longer message.
        message.text = if (title.isNullOrBlank()) {
            resources.getString(R.string.no_content_message)
        } else {
            resources.getString(R.string.no_content_message_with_title, title)
        }
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.item = item
        // A null section keeps the one already set, so binding with no section does not clear the
        // title.
        if (section != null) {
            this.section = section
        }
    }

    /**
     * Returns false, since this view applies no top offset.
     */
    override fun setTopOffset(offset: Int): Boolean = false
}
