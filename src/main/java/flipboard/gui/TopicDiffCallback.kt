/*
 * A DiffUtil callback for lists of TopicInfo.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

/** Topics are the same row when they are the same topic; the row changes when its title does. */
class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
    /**
     * Uses TopicInfo's equals, so two rows are the same item only as far as that equality says.
     */
    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean = oldItem == newItem

    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean = oldItem.title == newItem.title
}
