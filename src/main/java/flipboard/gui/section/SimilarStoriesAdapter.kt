/*
 * Feeds a RecyclerView with one header row followed by one row per similar story. Position 0 maps
 * to view type 0 and the header layout; each later position maps to type 1 and to items[position -
 * 1], so the count is the list size plus one. Story rows show a title and a publisher name and
 * open the item when tapped.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import usage.AdUsageConverter
import utils.NavContextUtils
import flipboard.core.R
import flipboard.gui.bindItemView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

class SimilarStoriesAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryViewHolder) {
            // Subtract the header
            val item = items[position -1]

            holder.storyTitle.text = item.strippedTitle

            // Ignore author titles that refer to cdn.flipboard.com
            var publisherName = item.authorSectionLink?.title?.let {
                if (it.contains("cdn.flipboard.com"))
                    null
                else
                    it
            }

            if (publisherName == null) {
                publisherName = SectionSubtitles.getSourceName(item)
            }

            holder.storyPublisher.text = publisherName

            holder.similarStoryView.setOnClickListener {
                val validItem = item.toValidItem()
                if (validItem != null) {
                    // Only items that convert to a valid item are opened, but AdUsageConverter
                    // records the click either way; both receive the adapter position, which
                    // counts the header.
                    SectionItemLauncher.openItem(validItem, section, position, NavContextUtils.findActivity(holder.similarStoryView), false, holder.similarStoryView, "story_roundup")
                }
                AdUsageConverter.onSimilarStoryClicked(section, item, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            return HeaderViewHolder(parent)
        } else {
            return StoryViewHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        // Add a header
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story, parent, false)) {
        val storyTitle: TextView by bindItemView(R.id.similar_story_title)

        val storyPublisher: TextView by bindItemView(R.id.similar_story_publisher)

        val similarStoryView: View by bindItemView(R.id.similar_story_view)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story_header, parent, false))
}
