/*
 * Builds an event with create, collects named details through chained set calls, and records it
 * with submit into a process-wide list and a debug line. Details keep their insertion order, and
 * every non-null value is stored as its string, so get returns a String or null whatever was set.
 * The list is shared by all events and only grows. submitted hands out a copy taken under the
 * list's lock.
 */
package flipboard.toolbox.usage

import flipboard.util.FLLog
import java.util.Collections

/**
 * One usage event of the app: what the user did (an action in a category) and its details. [submit] records it
 * in the app's usage log ([submitted]), which is where the analytics would send it from.
 */
class UsageEvent private constructor(val action: EventAction, val category: EventCategory) {
    private val data = LinkedHashMap<String, Any?>()

    /** The details set so far, by name. */
    val values: Map<String, Any?> get() = data

    /**
     * Stores the value's toString, so set(page_num, 3) reads back as "3". A repeated key
     * overwrites its value but keeps its first position.
     */
    fun set(key: String, value: Any?): UsageEvent = apply { data[key] = value?.toString() }

    /**
     * Enum keys use their constant name, so set(CommonEventData.item_id, x) and set("item_id", x)
     * write the same entry.
     */
    fun set(key: CommonEventData, value: Any?): UsageEvent = set(key.name, value)

    fun get(key: String): Any? = data[key]

    fun get(key: CommonEventData): Any? = data[key.name]

    /** Records the event in the usage log. */
    fun submit() {
        submittedEvents.add(this)
        log.info("$category/$action $data")
    }

    /** Records the event; [sendNow] asks for it to go out with the next batch at once (the log keeps it either way). */
    fun submit(sendNow: Boolean) {
        // Stored as the string "true"; when sendNow is false, no entry is written at all.
        if (sendNow) set("send_now", true)
        submit()
    }

    override fun toString(): String = "UsageEvent($category/$action $data)"

    enum class EventAction {
        accept_contributor_invite, associate_board, display, enter, exit, pagebox_display, show_hidden_comment,
        social_card_view, social_flips, social_likes, flag, tap_fast_section_switcher, edit_board, similar_story_tap, item_open, create_board, view_section,
    }

    enum class EventCategory { alert, general, item, magazine, section, social, user_comm }

    enum class CommonEventData {
        accept, display_style, item_type, magazine_id, nav_from, number_items, page_num, section_id, success,
        target_id, type, method, item_id,
    }

    enum class EventDataType { dialog, edit_sources, private_mag, public_mag }

    enum class ItemType { toxic_warning_dialog }

    enum class MethodEventData { cover, overflow_menu }

    companion object {
        private val log = FLLog.create("usage")
        private val submittedEvents: MutableList<UsageEvent> = Collections.synchronizedList(ArrayList())

        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent = UsageEvent(action, category)

        /** The events submitted so far, oldest first. */
        @JvmStatic
        fun submitted(): List<UsageEvent> = synchronized(submittedEvents) { ArrayList(submittedEvents) }
    }
}
