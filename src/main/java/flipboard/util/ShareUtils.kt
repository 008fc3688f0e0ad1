/*
 * Share-sheet paths build a plain-text send intent and wrap it in the system chooser. Flip paths
 * all go through chooseMagazine: it fetches the user's magazines off the main thread, stores them
 * on the user, and offers those with a flip target in a dialog. It then runs the flip the caller
 * built for the picked magazine and confirms with a toast. Likes and reposts call the server on
 * the IO threads and handle the result on the main thread. Every failure ends in the same generic
 * error toast.
 */
package flipboard.util

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import uitools.ThemeUtils

/**
 * Sharing of items and sections: through the device's share sheet, by flipping into one of the user's magazines,
 * by reposting on the item's own service, and by liking.
 */
object ShareUtils {
    /** Offers [item]'s title and address to the apps that take shared text. */
    @JvmStatic
    fun shareItem(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section?,
        navFrom: String,
        titleRes: Int,
        useTemporaryBackground: Boolean,
        isItemPromoted: Boolean,
    ) {
        val title = item.strippedTitle?.takeIf { it.isNotBlank() }
        // The text is the title, or the plain text when the title is blank, then the source
        // address, one per line. For example, title "A" and address "u" give "A\nu", and an item
        // with neither gives an empty string.
        val text = listOfNotNull(title ?: item.plainText?.takeIf { it.isNotBlank() }, item.sourceURL).joinToString("\n")
        startChooser(activity, activity.getString(titleRes), title, text, navFrom)
    }

    /** Offers [section]'s title and a link that opens it in this app to the apps that take shared text. */
    @JvmStatic
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, titleRes: Int) {
        // The remote id is URL-encoded so it stays one path segment of the app's own scheme link;
        // for example, "a/b" becomes "a%2Fb".
        val link = "${activity.packageName}://section/${Uri.encode(section.remoteId)}"
        startChooser(activity, activity.getString(titleRes), section.title, listOfNotNull(section.title, link).joinToString("\n"), navFrom)
    }

    private fun startChooser(activity: FlipboardActivity, chooserTitle: String, subject: String?, text: String, navFrom: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra("extra_nav_from", navFrom)
        // The subject extra is set only when there is a title.
        subject?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        activity.startActivity(Intent.createChooser(send, chooserTitle))
    }

    /**
     * Flips [item] into a magazine the user picks ([topicName] is the topic it is filed under; [caption] goes with
     * it). When [serviceId] is the other service the item comes from, reposts the item on that service instead.
     */
    @JvmStatic
    @JvmOverloads
    fun flipItem(
        activity: FlipboardActivity,
        serviceId: String,
        section: Section?,
        item: FeedItem,
        navFrom: String,
        topicName: String?,
        isItemPromoted: Boolean,
        caption: String? = null,
    ) {
        // Only an item from a third-party service is reposted, and only when its own service id
        // was asked for. Any other service id, or an item from no such service, goes to a
        // magazine.
        if (item.isFromThirdPartyService && serviceId == item.service) {
            repost(activity, item, serviceId)
            return
        }
        flipIntoMagazine(activity, section, item, topicName, caption)
    }

    /** Flips [item] into a magazine the user picks, filed under [topicName], with [caption]. */
    @JvmStatic
    fun flipIntoMagazine(activity: FlipboardActivity, section: Section?, item: FeedItem, topicName: String?, caption: String?) {
        chooseMagazine(activity, R.string.action_sheet_flip_item_into_magazine) { magazine, target ->
            FlipboardManager.instance.flapClient.api.flip(target, item.id, section?.remoteId, item.sourceURL, caption, topicName)
                .andThen(afterFlip(activity, magazine))
        }
    }

    /** Flips [section] into a magazine the user picks. */
    @JvmStatic
    fun flipSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        chooseMagazine(activity, R.string.action_sheet_flip_item_into_magazine) { magazine, target ->
            FlipboardManager.instance.flapClient.api.flip(target, null, section.remoteId, null, null)
                .andThen(afterFlip(activity, magazine))
        }
    }

    /** Flips the web address [url] into a magazine the user picks. */
    @JvmStatic
    fun flipUrl(activity: FlipboardActivity, url: String, section: Section?, navFrom: String) {
        chooseMagazine(activity, R.string.action_sheet_flip_item_into_magazine) { magazine, target ->
            FlipboardManager.instance.flapClient.api.flip(target, null, section?.remoteId, url, null)
                .andThen(afterFlip(activity, magazine))
        }
    }

    /** Likes [item], or takes the like back when the user liked it already; the item's observers are told. */
    @JvmStatic
    fun likeItem(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        view: View?,
        service: String?,
        isItemPromoted: Boolean,
    ) {
        // The view stays disabled until the request ends either way, so repeated taps can't send
        // overlapping likes.
        view?.isEnabled = false
        // The request asks for the opposite of the current state; for example, an item already
        // liked sends false.
        FlipboardManager.instance.flapClient.api.like(item, !item.isLiked)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view?.isEnabled = true }
            .subscribe(
                { (liked, likeCount) ->
                    item.commentary.setLikes(likeCount, liked)
                    // The server's counts replace the local ones before observers are notified, so
                    // they redraw with the server's numbers.
                    item.notifyCommentaryChanged()
                },
                { showFailure(activity) }
            )
    }

    /** Reposts [item] on its own service under the user's account. */
    private fun repost(activity: FlipboardActivity, item: FeedItem, serviceId: String) {
        // Shares by the item's social activity id when it has one, else by its own id.
        FlipboardManager.instance.flapClient.api.share(item.socialActivityId ?: item.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val title = FlipboardManager.instance.configServiceById(serviceId).pastTenseShareAlertTitle()
                    // A toast shows only when the service's config gives a past-tense title.
                    title?.let { ThemeUtils.showToast(activity, it) }
                },
                { showFailure(activity) }
            )
    }

    /**
     * Loads the user's magazines and lets the user pick one (titled [titleRes]); then runs the flip that [flip]
     * makes with the picked magazine and its target.
     */
    private fun chooseMagazine(activity: FlipboardActivity, titleRes: Int, flip: (Magazine, String) -> Completable) {
        FlipboardManager.instance.flapClient.api.fetchMagazines()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ magazines ->
                FlipboardManager.instance.user.setMagazines(magazines)
                // Only magazines with a flip target are offered, because the target is what the
                // flip is sent to. The list cached on the user above still includes the others.
                val targets = magazines.filter { it.magazineTarget != null }
                // With no magazine to offer, the user gets a toast instead of an empty dialog.
                if (targets.isEmpty()) {
                    ThemeUtils.showToast(activity, activity.getString(R.string.no_magazines_to_flip_into))
                    return@subscribe
                }
                AlertDialog.Builder(activity)
                    .setTitle(titleRes)
                    .setItems(targets.map { it.title ?: it.remoteid }.toTypedArray()) { _, which ->
                        val magazine = targets[which]
                        // which indexes the filtered list that the labels were built from, so the
                        // pick matches what the user tapped.
                        flip(magazine, magazine.magazineTarget)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({}, { showFailure(activity) })
                    }
                    .setNegativeButton(R.string.cancel_button, null)
                    .show()
            }, { showFailure(activity) })
    }

    /**
     * Runs only after the flip call completes, as the tail of andThen. It may run off the main
     * thread, so the toast is posted to the UI thread.
     */
    private fun afterFlip(activity: FlipboardActivity, magazine: Magazine): Completable = Completable.fromAction {
        FlipboardManager.instance.runOnUiThread {
            ThemeUtils.showToast(activity, activity.getString(R.string.flipped_into_magazine_format, magazine.title ?: ""))
        }
    }

    private fun showFailure(activity: FlipboardActivity) {
        ThemeUtils.showToast(activity, activity.getString(R.string.something_wrong_error_message))
    }
}
