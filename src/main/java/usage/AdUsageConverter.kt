/*
 * Builds usage events and attribute maps about sections and ads. create is the shared start: it
 * sets the section id and, when present, the referring ad id. The caller then adds fields and
 * submits, as onSimilarStoryClicked does.
 */
package usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds the usage events that concern a section (and the ad or item that led to it). */
object AdUsageConverter {
    /** An event of [category]/[action] about [section]: its id, and the ad that referred to it when there was one. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent {
        val event = UsageEvent.create(action, category)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
        // The ad_id key appears only when the section has a referring ad, so other events leave
        // the key out rather than carrying null.
        section.getReferringAdId()?.let { event.set("ad_id", it) }
        return event
    }

    /** The usage details of an ad, for the sections it leads to. */
    @JvmStatic
    fun convert(ad: Ad): Map<String, Any> = buildMap {
        // Ad fields that are null are left out of the map; position is always included.
        ad.ad_id?.let { put("ad_id", it) }
        ad.ad_type?.let { put("ad_type", it) }
        ad.sub_type?.let { put("ad_sub_type", it) }
        put("position", ad.position)
    }

    /** Records a tap on a story of a similar-stories list ([position] counts the list's header). */
    @JvmStatic
    fun onSimilarStoryClicked(section: Section, item: FeedItem, position: Int) {
        create(UsageEvent.EventCategory.item, UsageEvent.EventAction.similar_story_tap, section)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set("position", position)
            .set(UsageEvent.CommonEventData.nav_from, "story_roundup")
            .submit()
    }
}
