/*
 * A section page that shows a single NoContentView instead of feed items. It hands its superclass
 * a one-item placeholder group in the LOADING state, opts out of item tracking and score drawing,
 * and stopLoading later turns off the view's loading state.
 */
package flipboard.gui.section

import theme.ThemeUtils
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.core.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class NoContentSectionView(context: Context, section: Section, parentSection: Section?, navFrom: String, hideHeader: Boolean = false) :
    SectionPageView(context, makeGroup(hideHeader), section, parentSection, null, navFrom) {

    private val noContentView: NoContentView
    init {
        setBackgroundColor(ThemeUtils.resolveColor(context, R.attr.backgroundDefault))
        // Inflated with no parent; addItemViewHolder attaches it to the page.
        noContentView = View.inflate(context, R.layout.no_content, null) as NoContentView
        noContentView.section = section

        addItemViewHolder(noContentView)
    }

    /**
     * Left empty: this page records no appear or close events.
     */
    override fun onPageAppear() {
    }

    override fun onPageClosed(timeSpentMillis: Long) {
    }

    override fun shouldTrackItems(): Boolean {
        return false
    }

    fun stopLoading() {
        // Posted to the UI thread so callers on any thread can touch the view safely.
        FlipboardManager.instance.runOnUiThread {
            noContentView.setLoading(false)
        }
    }

    override fun drawScore(canvas: Canvas, textPaint: Paint) {
        // no score for no content post
    }

    companion object {
        private fun makeGroup(hideHeader: Boolean): Group {
            // The placeholder item only fills the group's single slot; the real content is the
            // NoContentView added in init.
            val group = Group(null, PageTemplate.SINGLE_ITEM, FeedItem("synthetic-client-unknown-item-type"), Group.LoadState.LOADING)
            group.hideHeader = hideHeader

            return group
        }
    }
}
