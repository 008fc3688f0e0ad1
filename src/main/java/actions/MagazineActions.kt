/*
 * Starts magazine screens through SectionLauncher and sends usage events about magazines and
 * boards. Each method is static for Java callers and keeps no state. The launch methods build a
 * launcher from the section and start it from the given activity with a nav-from tag. The log
 * methods build one UsageEvent in the magazine category, set its fields and submit it.
 */
package actions

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Opening magazines and boards, and the usage records of what the user did with them. */
object MagazineActions {
    @JvmStatic
    fun openSection(activity: FlipboardActivity, section: Section) {
        // Always sends the fixed nav-from tag "group_magazine_prompt", whatever screen calls this.
        SectionLauncher.fromSection(section).startSection(activity, "group_magazine_prompt")
    }

    @JvmStatic
    fun logSectionViewed(section: Section) {
        // The type field tells private from public magazines by section.isPrivate, and section_id
        // carries the section's remote id.
        UsageEvent.create(UsageEvent.EventAction.view_section, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.type, if (section.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
            .submit()
    }

    /** Records a board creation of [type] from [navFrom]; [success] is 1 when it worked, 0 when not. */
    @JvmStatic
    @JvmOverloads
    fun logBoardCreation(type: String, success: Int, navFrom: String, tocSection: TocSection? = null) {
        // When no tocSection is given, section_id is set to null.
        UsageEvent.create(UsageEvent.EventAction.create_board, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.success, success)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.section_id, tocSection?.remoteid)
            .submit()
    }

    /** Goes on with a magazine made for topic [rootTopicId]: opens it. */
    @JvmStatic
    fun openMagazineCreation(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, navFrom: String) {
        // When the activity is no longer running, the call returns without launching anything.
        if (!activity.isRunning()) return
        // Unlike openSection, this passes the caller's navFrom and the root topic id to the
        // launcher, with null as the last argument.
        SectionLauncher.fromSection(magazineSection).startSection(activity, navFrom, rootTopicId, null)
    }
}
