/*
 * A horizontal RecyclerView that is its own explore presenter: bind picks the sections out of
 * drawer items and hands them to an inner adapter that builds one full-size tile per section. A
 * snap helper settles the scroll on whole tiles. When autoAdvance is on, a runnable that reposts
 * itself scrolls one tile forward every five seconds between attach and detach.
 */
package carousel

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ExploreItemsAdapter
import flipboard.gui.ExploreTabPresenter
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.util.ImageLoader

/**
 * A horizontal carousel of section tiles (image and title), one tile a page; a tap opens the tile's section.
 * With [autoAdvance] it moves on to the next tile every few seconds while shown.
 */
@SuppressLint("ViewConstructor")
class SectionCarouselView(private val activity: FlipboardActivity, private val autoAdvance: Boolean) : RecyclerView(activity), ExploreTabPresenter {
    /**
     * The presenter's view is the carousel itself.
     */
    override val view: View get() = this

    private val tiles = TileAdapter()
    private val advance = object : Runnable {
        override fun run() {
            val manager = layoutManager as LinearLayoutManager
            // Moves to the tile after the first visible one and wraps to the start: with 3 tiles
            // and tile 2 first visible, (2 + 1) % 3 = 0 scrolls back to the first tile. With one
            // tile or none, nothing scrolls.
            if (tiles.itemCount > 1) smoothScrollToPosition((manager.findFirstVisibleItemPosition() + 1) % tiles.itemCount)
            // The runnable reposts itself on every run, whether or not it scrolled, so the loop
            // goes on after the sections change.
            postDelayed(this, ADVANCE_MILLIS)
        }
    }

    init {
        // Full width, with a fixed height taken from resources.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.explore_carousel_height))
        layoutManager = LinearLayoutManager(activity, HORIZONTAL, false)
        adapter = tiles
        // Snapping makes each fling or scroll settle on a single tile.
        PagerSnapHelper().attachToRecyclerView(this)
    }

    /** Shows the sections among [items] (those merged into a brick row too). */
    override fun bind(groupId: String?, items: List<ContentDrawerListItem>?) {
        // A null item list shows no sections.
        setSections(ExploreItemsAdapter.sectionsOf(items.orEmpty()))
    }

    fun setSections(sections: List<ConfigSection>) {
        tiles.sections = sections
        tiles.notifyDataSetChanged()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The loop starts only on attach, and only when autoAdvance is on.
        if (autoAdvance) postDelayed(advance, ADVANCE_MILLIS)
    }

    override fun onDetachedFromWindow() {
        // Removing the callback stops the loop while the view is detached, and keeps a later
        // attach from starting a second loop.
        removeCallbacks(advance)
        super.onDetachedFromWindow()
    }

    private class TileHolder(val root: LinearLayout, val image: ImageView, val title: TextView) : ViewHolder(root)

    private inner class TileAdapter : Adapter<TileHolder>() {
        var sections: List<ConfigSection> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder {
            val spacing = resources.getDimensionPixelSize(R.dimen.explore_spacing)
            val root = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(spacing, spacing, spacing, spacing)
                // A match-parent size makes each tile fill the carousel, so one tile is one page.
                layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            val image = ImageView(parent.context).apply { setBackgroundResource(R.color.explore_tile_background) }
            // Zero height with weight 1 lets the image take whatever height the title leaves.
            root.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            val title = TextView(parent.context).apply { gravity = Gravity.CENTER_HORIZONTAL }
            root.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return TileHolder(root, image, title)
        }

        override fun onBindViewHolder(holder: TileHolder, position: Int) {
            val section = sections[position]
            holder.title.text = section.title
            // A brick image is used when there is one; otherwise the section's own image is used.
            ImageLoader.with(activity).load(section.brick?.imageURL ?: section.imageURL).centerCrop().into(holder.image)
            // The listener is set again on every bind, so a recycled tile opens the section it now
            // shows.
            holder.root.setOnClickListener { ExploreItemsAdapter.openSection(activity, section) }
        }

        override fun getItemCount() = sections.size
    }

    private companion object {
        /**
         * 5000 ms, which is five seconds between steps.
         */
        const val ADVANCE_MILLIS = 5000L
    }
}
