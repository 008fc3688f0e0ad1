package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder for [TopicTagView]
 */
class TopicTagViewHolder(val topicTagView: TopicTagView) : RecyclerView.ViewHolder(topicTagView)
