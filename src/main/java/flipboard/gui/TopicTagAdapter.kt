package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.core.R
import flipboard.model.TopicInfo

/**
 * RecyclerView Adapter that shows topics as selectable tags.
 *
 * Supports multi-select via click, an optional selection cap via [setMaxSelection]
 * and a one-shot automatic selection of the first item via [setAutoSelectEnabled].
 */
class TopicTagAdapter(
    private val selectionChangedListener: SelectionListener?
) : ListAdapter<TopicInfo, TopicTagViewHolder>(TopicDiffCallback()) {
    /**
     * A LinkedHashSet keeps insertion order, so firstOrNull() below is the earliest-selected topic still
     * in the set.
     */
    private val selectedTopics = mutableSetOf<TopicInfo>()

    // When true, the first item in the list is automatically selected once per adapter instance.
    private var autoSelectEnabled = false
    private var autoSelected = false

    // Optional selection cap. When non-null, selecting a topic beyond this limit fires
    // [limitReachedCallback] with the title of the first selected topic instead of
    // adding the new one.
    // When null the list is unrestricted and callers do not need to interact with either field.
    private var maxSelection: Int? = null

    private var limitReachedCallback: ((previousTopicTitle: String) -> Unit)? = null

    interface SelectionListener {
        fun onSelectionChanged(selection: Set<TopicInfo>)
    }

    /**
     * Returns the currently selected topics.
     */
    fun getSelectedTopics(): Set<TopicInfo> = selectedTopics

    /**
     * Caps the number of topics that can be selected simultaneously. null means unlimited.
     */
    fun setMaxSelection(max: Int?) {
        maxSelection = max
    }

    /**
     * Called when the user taps a new topic but the selection cap is already reached.
     * The callback receives the title of the first selected topic.
     */
    fun setLimitReachedCallback(callback: ((previousTopicTitle: String) -> Unit)?) {
        limitReachedCallback = callback
    }

    /**
     * When true, the very first topic in the list is automatically selected the first time
     * the adapter binds it. This is a one-shot: only the initial position 0 triggers
     * auto-selection; subsequent user taps do not re-trigger it.
     */
    fun setAutoSelectEnabled(enabled: Boolean) {
        autoSelectEnabled = enabled
    }

    // Adapter Overrides

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val topicTagView = LayoutInflater.from(parent.context).inflate(R.layout.simple_topic_tag_view, parent, false) as TopicTagView
        return TopicTagViewHolder(topicTagView)
    }

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val topicInfo = getItem(position)
        holder.topicTagView.setTopicText(topicInfo.title)
        // Holders are recycled, so selection state is reapplied on every bind rather than kept
        // from an earlier item.
        holder.topicTagView.isSelected = topicInfo in selectedTopics
        holder.topicTagView.setOnClickListener {
            holder.toggleSelection(topicInfo)
        }
        // Auto-select the first item exactly once per adapter lifetime.
        if (autoSelectEnabled && !autoSelected && position == 0) {
            // The flag is set before toggling, so position 0 is never auto-toggled again, even
            // when the cap blocks this attempt.
            autoSelected = true
            holder.toggleSelection(topicInfo)
        }
    }

    // Click Handling for topic selection
    private fun TopicTagViewHolder.toggleSelection(topicInfo: TopicInfo) {
        // With max = 3 and three topics selected, newSize is 4, so tapping an unselected fourth
        // topic only fires the limit callback.
        val newSize = selectedTopics.size + 1
        val max = maxSelection
        when {
            // The global cap is already reached and this topic is not currently selected.
            max != null && !topicTagView.isSelected && newSize > max -> {
                selectedTopics.firstOrNull()?.let { limitReachedCallback?.invoke(it.title) }
            }
            // Deselect a selected topic
            topicInfo in selectedTopics -> {
                selectedTopics.remove(topicInfo)
                topicTagView.isSelected = false
            }
            // Select a new topic
            else -> {
                selectedTopics.add(topicInfo)
                topicTagView.isSelected = true
            }
        }

        // This fires on every toggle, including when the cap blocked the change, with a copy of
        // the selection.
        selectionChangedListener?.onSelectionChanged(selectedTopics.toSet())
    }
}
