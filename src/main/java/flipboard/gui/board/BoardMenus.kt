/*
 * Adds follow and magazine actions to an options popup. Each action does its work and then calls
 * onDone so the caller can close the popup. Whether an item is shown, and which way the follow
 * item points, is decided from the section's and user's state when the menu is built, not when it
 * is tapped. Both public entry points share one private follow builder.
 */
package flipboard.gui.board

import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.MagazineInfoDialogFragment
import flipboard.gui.OptionsPopup
import flipboard.io.FollowHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import magazines.MagazineHelper

/** The options a board or a magazine offers in its options menu. Each option calls `onDone` after it acted. */
object BoardMenus {
    /** A board (or a followed topic): follow or unfollow it. */
    @JvmStatic
    fun addBoardOptions(
        popup: OptionsPopup,
        activity: BaseActivity,
        section: Section,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        onDone: () -> Unit,
    ) {
        // A board offers only the follow toggle.
        addFollowOption(popup, activity, section, navFrom, onDone)
    }

    /**
     * A magazine: its info, inviting contributors (its owner, or contributors it lets invite), and following it
     * (for others than its owner).
     */
    @JvmStatic
    fun addMagazineOptions(
        popup: OptionsPopup,
        activity: BaseActivity,
        section: Section,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        onDone: () -> Unit,
    ) {
        // The user is read once, so the ownership and contributor checks reflect the moment the
        // menu is built.
        val user = FlipboardManager.getInstance().getUser()
        popup.addItem(R.string.magazine_info_title) {
            // The dialog fragment is shown on the activity's fragment manager under the tag
            // "magazine_info".
            MagazineInfoDialogFragment.create(section).show(activity.supportFragmentManager, "magazine_info")
            onDone()
        }
        // An owner always sees the invite item and never the follow item.
        val isOwner = section.isOwnedBy(user)
        val magazineTarget = section.getMeta().getMagazineTarget()
        // A non-owner can invite only if the meta names a magazine target, the user contributes to
        // it, and the meta lets contributors invite. A contributor whose magazine has that flag
        // off gets no invite item.
        val canInvite = isOwner || (magazineTarget != null && user.isMagazineContributor(magazineTarget) &&
            section.getMeta().getMagazineContributorsCanInviteOthers())
        if (canInvite) {
            popup.addItem(R.string.add_contributors_title) {
                MagazineHelper.inviteContributors(activity, section, null, navFrom)
                onDone()
            }
        }
        // Everyone but the owner may follow or unfollow the magazine.
        if (!isOwner) {
            addFollowOption(popup, activity, section, navFrom, onDone)
        }
    }

    private fun addFollowOption(popup: OptionsPopup, activity: BaseActivity, section: Section, navFrom: String, onDone: () -> Unit) {
        // Read once. The tap sends the opposite of this snapshot, so a follow state that changes
        // while the popup is open is not re-checked.
        val following = section.isFollowing()
        // A null title is formatted as an empty string rather than failing.
        val title = activity.getString(if (following) R.string.unfollow_section_format else R.string.follow_section_format, section.getTitle().orEmpty())
        popup.addItem(title) {
            FollowHelper.setFollowingInBackground(activity, section, !following, navFrom)
            onDone()
        }
    }
}
