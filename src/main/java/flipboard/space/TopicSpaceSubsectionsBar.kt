/*
 * Builds one text item per subsection link in a horizontal row inside a sideways scroller, and
 * keeps a selected id that decides which item is bold and in the selected colour. setSubsections
 * rebuilds the row and must run before getSelectedSubsection or any tap has links to work on.
 * markSelected pairs items with links by position, so the row's children must stay in the same
 * order as links. When a shared state is given, taps write the picked id into it and every scroll
 * writes its offset, and a later setSubsections on another page reads both back.
 */
package flipboard.space

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import theme.ThemeUtils

/**
 * A row of a topic's subsections, scrolled sideways; the one shown is marked. Tapping one selects it and tells
 * the listener. The selection and the scroll are kept in the shared [SubsectionsBarModel.State], so every page of
 * the section shows the bar the same way.
 */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    /**
     * Holds the items and is the scroller's only child, so its width is what can be scrolled.
     */
    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val underlinePaint = Paint().apply {
        color = ThemeUtils.getColor(context, R.color.subsections_bar_divider)
        strokeWidth = resources.getDimension(R.dimen.subsections_bar_divider_height)
    }
    private var showUnderline = true
    private var state: SubsectionsBarModel.State? = null
    private var links: List<ValidSectionLink> = emptyList()
    private var selectedId: String? = null

    init {
        isHorizontalScrollBarEnabled = false
        // Without this the scroller skips onDraw, and the underline is never drawn.
        setWillNotDraw(false)
        val padding = resources.getDimensionPixelSize(R.dimen.subsections_bar_padding)
        row.setPadding(padding, 0, padding, 0)
        // The row wraps its content in width, so with few subsections it can be narrower than the
        // bar, and then nothing scrolls.
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.subsections_bar_height)))
    }

    fun setSubsectionBarVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Whether a line is drawn under the bar. */
    fun setShowUnderline(show: Boolean) {
        showUnderline = show
        invalidate()
    }

    /**
     * Shows [subsections], marking the one of [selectedId] (or the one the shared [state] says was picked last).
     * Taps select a subsection and call [onSelected].
     */
    fun setSubsections(subsections: List<ValidSectionLink>, selectedId: String, state: SubsectionsBarModel.State?, onSelected: (ValidSectionLink) -> Unit) {
        this.links = subsections
        this.state = state
        // A pick saved in the shared state wins over the caller's id, so coming back to a page
        // shows what was last tapped on any page of the section.
        this.selectedId = state?.selectedId ?: selectedId
        // Rebuilding from scratch keeps the row's children one for one with links, which
        // markSelected relies on.
        row.removeAllViews()
        val spacing = resources.getDimensionPixelSize(R.dimen.subsections_bar_item_spacing)
        for (link in subsections) {
            val item = TextView(context).apply {
                // A link without a title shows its id.
                text = link.title ?: link.id
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.subsections_bar_text_size))
                setPadding(spacing, 0, spacing, 0)
                gravity = Gravity.CENTER
                setOnClickListener {
                    // The local id and the shared state are both updated before onSelected runs,
                    // so the callback already sees the new pick through getSelectedSubsection.
                    this@TopicSpaceSubsectionsBar.selectedId = link.id
                    this@TopicSpaceSubsectionsBar.state?.selectedId = link.id
                    markSelected()
                    onSelected(link)
                }
            }
            row.addView(item, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        markSelected()
        // Deferred with post because the new items are not measured yet; scrolling now would be
        // clamped to the old width, for example to 0 on a row that was just emptied.
        state?.let { post { scrollTo(it.scrollX, 0) } }
    }

    /** The link shown as selected, if any. */
    fun getSelectedSubsection(): ValidSectionLink? = links.firstOrNull { it.id == selectedId }

    private fun markSelected() {
        for (i in 0 until row.childCount) {
            val item = row.getChildAt(i) as TextView
            // Position i pairs the item with links[i].
            val selected = links.getOrNull(i)?.id == selectedId
            item.isSelected = selected
            item.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            item.setTextColor(ThemeUtils.getColor(context, if (selected) R.color.subsections_bar_selected else R.color.subsections_bar_text))
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Records every offset, whether the user or code scrolled, so the next page restores it.
        state?.scrollX = l
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showUnderline) {
            // The line sits half a stroke up from the bottom so its whole width lies inside the
            // view; for example, a 2px stroke on a 48px bar is drawn at y=47.
            val y = height - underlinePaint.strokeWidth / 2
            // The canvas is in scrolled coordinates, so starting at scrollX keeps the line under
            // the visible span rather than at the start of the row.
            canvas.drawLine(scrollX.toFloat(), y, (scrollX + width).toFloat(), y, underlinePaint)
        }
    }
}
