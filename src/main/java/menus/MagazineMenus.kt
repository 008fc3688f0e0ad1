/*
 * Builds and shows the overflow menu for a magazine. Info is always offered, share when the
 * section allows it, and contributor invites only when the signed-in user is the magazine's
 * author. The menu logs a display usage event, then shows the options in a MenuSheet dialog titled
 * with the magazine's title or, if that is null, the section's.
 */
package menus

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MagazineInfoDialogFragment
import flipboard.gui.section.ActionHandlers
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.ShareSheetTarget
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import magazines.MagazineHelper

/** The overflow menu of one of the user's magazines. */
object MagazineMenus {
    /** Its info, sharing it, and (for its owner) inviting contributors. */
    @JvmStatic
    fun showOverflowMenu(activity: FlipboardActivity, section: Section, magazine: Magazine, method: UsageEvent.MethodEventData, navFrom: String) {
        val options = mutableListOf(
            MenuSheet.Option(activity.getString(R.string.magazine_info_title)) {
                // The info dialog is a fragment shown under the tag "magazine_info".
                MagazineInfoDialogFragment.create(section).show(activity.supportFragmentManager, "magazine_info")
            }
        )
        if (section.isShareable()) {
            options += MenuSheet.Option(activity.getString(R.string.share_button)) {
                ActionHandlers.performShare(SectionNavArgs(activity, section, navFrom), ShareSheetTarget.SectionTarget(section))
            }
        }
        val user = FlipboardManager.getInstance().getUser()
        // The null check keeps a missing author id from matching a missing user id.
        if (magazine.author?.userid != null && magazine.author.userid == user.getUid()) {
            options += MenuSheet.Option(activity.getString(R.string.add_contributors_title)) {
                // A null message makes the invite use the default text.
                MagazineHelper.inviteContributors(activity, section, null, navFrom)
            }
        }
        // Logged each time the menu opens, before it is shown.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        MenuSheet.show(activity, magazine.title ?: section.getTitle(), options)
    }
}
