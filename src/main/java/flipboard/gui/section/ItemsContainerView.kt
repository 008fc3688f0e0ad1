/*
 * Draws item separators over a page without owning any item views: bind stores the template, items
 * and holders, and onDraw reads the holders' current positions. An item whose left edge is past x
 * = 0 gets a vertical line on its left. An item whose top is below the highest item gets a line
 * along its top. Both lines are shortened by the inset at each end.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.core.R
import flipboard.gui.section.item.PostItemHost
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import android.view.ViewGroup
import theme.ThemeUtils

/**
 * Lies over the whole section page, above its items and below its header, and draws the thin lines that part the
 * items of the page: a line along each item's inner edges (those not on the page's edge). Items whose area runs
 * full bleed, and on a full-bleed page the first item, get no lines.
 */
class ItemsContainerView(context: Context) : ViewGroup(context) {
    private var template: SectionPageTemplate? = null
    private var items: List<FeedItem> = emptyList()
    private var holders: List<PostItemHost> = emptyList()
    private var fullBleed = false
    private var portrait = true
    private val inset = resources.getDimension(R.dimen.item_separator_inset)
    private val paint = Paint().apply {
        color = ThemeUtils.getColor(context, R.color.item_separator)
        strokeWidth = resources.getDimension(R.dimen.item_separator_width)
    }

    init {
        // A ViewGroup skips onDraw by default; this call turns it on so the lines are drawn.
        setWillNotDraw(false)
    }

    /**
     * Parts the views of [holders], placed by the areas of [template]. The list is read at each draw, so holders the
     * page swaps later (hidden items) are parted as well.
     */
    fun bind(template: SectionPageTemplate, items: List<FeedItem>, holders: List<PostItemHost>, fullBleed: Boolean) {
        this.template = template
        this.items = items
        this.holders = holders
        this.fullBleed = fullBleed
        invalidate()
    }

    /** Which of the template's area sets the page uses (the page's own orientation flag). */
    fun setSubViewsOrientation(portrait: Boolean) {
        if (this.portrait != portrait) {
            this.portrait = portrait
            invalidate()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // No children: the items are the page's own children, laid out by the page.
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until bind has supplied a template.
        val areas = template?.getAreas(portrait) ?: return
        val views = holders.map { it.getView() }
        if (views.size < 2 || items.isEmpty()) return
        // The highest item top stands for the page's top edge, so items in the first row get no
        // top line even when a header sits above them.
        val top = views.minOf { it.top }
        views.forEachIndexed { i, view ->
            val area = areas.getOrNull(i) ?: return@forEachIndexed
            val areaFullBleed = if (portrait) area.getFullBleedPortrait() else area.getFullBleedLandscape()
            // Views that are hidden or not yet laid out (width 0) are skipped too.
            if (view.visibility != VISIBLE || view.width == 0 || areaFullBleed || (fullBleed && i == 0)) {
                return@forEachIndexed
            }
            // Example: on a 1080-pixel page split into two columns, the right item's left edge is
            // 540, so a line is drawn at x = 540 from its top + inset to its bottom - inset. The
            // left item, at 0, gets no line.
            if (view.left > 0) {
                val x = view.left.toFloat()
                canvas.drawLine(x, view.top + inset, x, view.bottom - inset, paint)
            }
            if (view.top > top) {
                val y = view.top.toFloat()
                canvas.drawLine(view.left + inset, y, view.right - inset, y, paint)
            }
        }
    }
}
