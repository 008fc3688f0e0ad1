/*
 * Callable objects that comment rows use as click handlers, each holding the comment it belongs
 * to. Reply hands the comment to a callback. Like flips the row's local state and then tells the
 * view model. The link and mention handlers open sections through the screen.
 */
package app.commentary

import androidx.compose.runtime.MutableState
import com.flipboard.data.models.Commentary
import mentions.AuthorMention
import social.SectionLinkPicker

/** The reply button of a comment row: hands the comment to [onSelect]. */
class CommentSelectAction(
    private val onSelect: (Commentary) -> Unit,
    private val comment: Commentary,
) : () -> Unit {
    override fun invoke() = onSelect(comment)
}

/** The like button of a comment row: flips the row's [likedState] and tells the server. */
class CommentLikeToggleAction(
    private val screen: CommentaryScreen,
    private val comment: Commentary,
    private val likedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The row's state changes before the server call, so the button updates at once; for
        // example, false becomes true and setLiked(comment.id, true) is sent.
        val liked = !likedState.value
        likedState.value = liked
        screen.commentaryViewModel.setLiked(comment.id, liked)
    }
}

/** The author's picture or name in a comment row: opens the author's section. */
class OpenCommentSectionLinkAction(
    private val comment: Commentary,
    private val screen: CommentaryScreen,
) : () -> Unit {
    override fun invoke() {
        // Nothing opens when the comment has no links or when the picker returns null.
        comment.sectionLinks?.let { SectionLinkPicker.pick(it) }?.let { screen.openSectionLink(it) }
    }
}

/** A user mentioned in a comment: opens their section, among the comment's links. */
class MentionClickHandler(
    private val screen: CommentaryScreen,
    private val comment: Commentary,
) : (AuthorMention) -> Unit {
    override fun invoke(mention: AuthorMention) {
        // The comment's links are passed along even when they are null.
        screen.openMentionedSectionLink(mention, comment.sectionLinks)
    }
}
