/*
 * Adds hide and share items to a section's options popup. Hiding goes through SectionHider and
 * shows a toast on success or failure. Sharing sends the section title as plain text through the
 * system chooser.
 */
package menus

import android.content.Intent
import feedback.Toasts
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.OptionsPopup
import flipboard.io.SectionHider
import flipboard.io.SectionPolicies
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rxhelpers.subscribeOnIoObserveOnMain
import rxsupport.EmptyObserver

/** The options every section offers in its options menu. Each option calls `onDone` after it acted. */
object SectionMenuItems {
    /**
     * Adds "hide this section" (when [showHide], for sections other than the user's special ones) and "share"
     * (when [showShare]).
     */
    @JvmStatic
    fun addSectionOptions(
        popup: OptionsPopup,
        activity: BaseActivity,
        section: Section,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        showHide: Boolean,
        showShare: Boolean,
        onDone: () -> Unit,
    ) {
        // Special sections never get the hide item, whatever showHide says.
        if (showHide && !SectionPolicies.isSpecialSection(section)) {
            popup.addItem(R.string.hide_section_option) {
                SectionHider.hide(section)
                    .subscribeOnIoObserveOnMain()
                    .doOnNext { Toasts.show(activity, R.string.section_hidden_message) }
                    .doOnError { Toasts.show(activity, R.string.please_try_again_later) }
                    .subscribe(EmptyObserver())
                // onDone is called right after subscribing rather than from doOnNext, so it runs
                // whether or not the hide succeeds.
                onDone()
            }
        }
        if (showShare && section.isShareable()) {
            popup.addItem(R.string.share_button) {
                // Subject and text are both the section title.
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, section.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, section.getTitle())
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_button)))
                onDone()
            }
        }
    }
}
