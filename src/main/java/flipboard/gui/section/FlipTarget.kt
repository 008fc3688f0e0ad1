/*
 * Models what a flip can point at: a section, a feed item with an optional external service id, or
 * a URL, each carrying an optional topic name.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

sealed class FlipTarget private constructor(val topicName: String?) {
    class FlipSectionTarget(val section: Section, topicName: String? = null) :
        FlipTarget(topicName)

    class FlipItemTarget(val item: FeedItem, val externalServiceId: String? = null, topicName: String? = null) :
        FlipTarget(topicName)

    class FlipUrlTarget(val url: String, topicName: String? = null) : FlipTarget(topicName)
}
