/*
 * Builds and shows a multi-choice dialog of the repository's followable sections, leaving out the
 * section being personalized, with each row pre-ticked from its follow state. Ticks only change a
 * local boolean array. Save then compares each tick with the section's current follow state,
 * starts a background follow or unfollow for each difference and logs one usage event with the
 * count. Cancel throws the array away.
 */
package flipboard.gui.board

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.FollowHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Personalizes a feed (the home feed, a topic feed or a custom feed): a list of the sections the user knows,
 * those followed checked; what the user checks or unchecks is followed or unfollowed when the list is saved.
 */
object BoardEditor {
    /**
     * Returns the dialog already shown. Nothing is followed until Save is pressed.
     */
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String): AlertDialog {
        val repository = FlipboardManager.getInstance().getSectionRepository()
        // The identity check (!==) drops only that exact Section object. The order of this list
        // fixes the row indexes shared by `checked` and `titles`.
        val sections = repository.getSections().filter { it !== section && it.canFollow(repository) }
        // The click listener writes each toggle back into this same array, which Save reads by
        // index.
        val checked = BooleanArray(sections.size) { sections[it].isFollowed() }
        // A section with no title is listed by its remote id, so no row is blank.
        val titles = sections.map { it.getTitle() ?: it.getRemoteId() }.toTypedArray()
        return AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.personalize_feed_title, section.getTitle().orEmpty()))
            .setMultiChoiceItems(titles, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.save_button) { _, _ ->
                var changes = 0
                // Compares against isFollowed() at save time. For example, ticking one row on and
                // another off starts two background calls and sets changes to 2.
                sections.forEachIndexed { i, each ->
                    if (checked[i] != each.isFollowed()) {
                        changes++
                        FollowHelper.setFollowingInBackground(activity, each, checked[i], navFrom)
                    }
                }
                // Logged even when changes is 0, so Save without edits still reports number_items
                // 0.
                UsageEvent.create(UsageEvent.EventAction.edit_board, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                    .set(UsageEvent.CommonEventData.method, method)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.number_items, changes)
                    .submit()
            }
            .show()
    }
}
