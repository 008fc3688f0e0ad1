/*
 * Looks the magazine up among the user's sections by remote id and shows its info dialog in the
 * activity's fragment manager, under a tag built from navFrom, for example
 * "magazine_info_profile".
 */
package helpers

import flipboard.activities.BaseActivity
import flipboard.gui.MagazineInfoDialogFragment
import flipboard.service.FlipboardManager

/** Opens the screens where a magazine's owner manages its contributors. */
object MagazineContributorsNavigator {
    /** Shows the magazine's info, where its owner edits (removes) its contributors; [navFrom] tags the dialog. */
    @JvmStatic
    fun openEditContributors(activity: BaseActivity, magazineRemoteId: String, navFrom: String) {
        val section = FlipboardManager.getInstance().getUser().getSection(magazineRemoteId)
        MagazineInfoDialogFragment.create(section).show(activity.supportFragmentManager, "magazine_info_$navFrom")
    }
}
