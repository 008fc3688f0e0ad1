/*
 * Shared magazine and board actions. One logs a board edit as a usage event. The other fetches a
 * contributor invite from the server and sends it through the system share chooser, showing a
 * retry-later toast when the request fails.
 */
package magazines

import android.content.Intent
import feedback.Toasts
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rxhelpers.subscribeOnIoObserveOnMain
import rxsupport.EmptyObserver

/** Magazine and board work shared by the menus and sheets that offer it. */
object MagazineHelper {
    /**
     * Logs an edit of a board: which kind of edit ([type]), from where ([method], [navFrom]), and whether the
     * server took it ([success] 1) or not (0).
     */
    @JvmStatic
    fun logBoardEdit(
        section: Section,
        type: UsageEvent.EventDataType,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        success: Int,
    ) {
        // All values go onto a single edit_board event in the section category, and submit sends
        // it; success is passed through as given.
        UsageEvent.create(UsageEvent.EventAction.edit_board, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }

    /**
     * Asks the server for an invitation link to contribute to [section] and lets the user send it (with
     * [message] before it, or the usual text) through the share sheet.
     */
    @JvmStatic
    fun inviteContributors(activity: BaseActivity, section: Section, message: String?, navFrom: String) {
        // subscribe starts the request; the work itself lives in doOnNext and doOnError.
        FlipboardManager.getInstance().getNetworkService().getApi().inviteContributors(section.getRemoteId(), navFrom)
            .subscribeOnIoObserveOnMain()
            .doOnNext { invite ->
                val text = (message ?: activity.getString(R.string.invite_contributors_message_format, section.getTitle().orEmpty())) +
                    " " + invite.inviteUrl
                // The text is the message, or the default format filled with the section title
                // (empty when null), then a space and the invite URL: message "Join" gives "Join
                // <inviteUrl>". The section title is also the subject.
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, section.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, text)
                // createChooser makes the user pick an app each time, under the add-contributors
                // title.
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.add_contributors_title)))
            }
            .doOnError { Toasts.show(activity, R.string.please_try_again_later) }
            .subscribe(EmptyObserver())
    }
}
