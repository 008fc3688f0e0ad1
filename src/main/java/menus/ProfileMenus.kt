/*
 * Builds a profile's menu from what the section allows: share when it is shareable, and follow or
 * unfollow when it isn't the user's own profile and can be followed. It logs a display event, then
 * shows the options; when neither option applies, MenuSheet shows no dialog.
 */
package menus

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.ActionHandlers
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.ShareSheetTarget
import flipboard.io.FollowHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The menu of a person's profile. */
object ProfileMenus {
    /** Sharing the profile and, for other people's profiles, following or unfollowing it. */
    @JvmStatic
    fun showProfileMenu(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val options = mutableListOf<MenuSheet.Option>()
        if (section.isShareable()) {
            options += MenuSheet.Option(activity.getString(R.string.share_button)) {
                ActionHandlers.performShare(SectionNavArgs(activity, section, navFrom), ShareSheetTarget.SectionTarget(section))
            }
        }
        if (!section.isOwnProfile() && section.canFollow(FlipboardManager.getInstance().getSectionRepository())) {
            // The follow state is read when the menu is built, and the option sets the opposite of
            // it, even if the state changes while the menu is open.
            val following = section.isFollowed()
            // The title format is filled with the section title, empty when null.
            val title = activity.getString(if (following) R.string.unfollow_section_format else R.string.follow_section_format, section.getTitle().orEmpty())
            options += MenuSheet.Option(title) {
                FollowHelper.setFollowingInBackground(activity, section, !following, navFrom)
            }
        }
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        MenuSheet.show(activity, section.getTitle(), options)
    }
}
