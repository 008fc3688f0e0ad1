/*
 * Turns comment actions into app calls. Opening starts the commentary screen through an intent.
 * Liking either likes the whole item or calls the comment-like API. Flipping hands the comment's
 * text to the magazine flip flow. The functions keep no state and use the calling activity for
 * navigation and toasts.
 */
package comments

import app.commentary.CommentTab
import app.commentary.CommentaryScreen
import com.flipboard.data.models.Commentary
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ShareUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import uitools.ThemeUtils

/** The actions on an item's comments: open them, like a comment, flip a comment. */
object CommentActions {
    /**
     * Opens the comments screen of [item] on the [commentType] tab. When a comment is acted on ([parentCommentary]),
     * the screen opens with the comment expanded.
     */
    @JvmStatic
    fun openComment(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        commentType: CommentTab,
        level: Int,
        parentCommentary: Commentary?,
        openFromCustomTabs: Boolean,
    ) {
        // A non-null parent comment becomes the flag that opens the screen with that comment
        // expanded. The section's magazine status is passed through as it is.
        val intent = CommentaryScreen.buildIntent(
            activity,
            item,
            section,
            commentType,
            parentCommentary != null,
            section.isMagazine,
            navFrom,
        )
        // Level and custom-tabs origin are added as extras under these literal keys after the
        // intent is built, so whatever reads them must use the same strings.
        intent.putExtra("extra_comment_level", level)
        intent.putExtra("extra_open_from_custom_tabs", openFromCustomTabs)
        activity.startActivity(intent)
    }

    /** Likes [parentCommentary]; without a comment, likes the item itself. */
    @JvmStatic
    fun likeComment(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, parentCommentary: Commentary?) {
        if (parentCommentary == null) {
            ShareUtils.likeItem(activity, section, item, navFrom, null, item.service, false)
            return
        }
        // The request runs on an IO thread and its result comes back on the main thread, where the
        // toast is shown. Any error gives the generic error toast, and nothing is retried.
        FlipboardManager.instance.flapClient.api.likeComment(item.id, parentCommentary.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { ThemeUtils.showToast(activity, activity.getString(R.string.comment_liked_message)) },
                { ThemeUtils.showToast(activity, activity.getString(R.string.something_wrong_error_message)) }
            )
    }

    /** Flips the item into one of the user's magazines with the comment's text as the caption. */
    @JvmStatic
    fun flipComment(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, parentCommentary: Commentary?) {
        // With no comment, the caption passed on is null.
        ShareUtils.flipIntoMagazine(activity, section, item, null, parentCommentary?.text)
    }
}
