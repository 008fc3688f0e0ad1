package flipboard.gui.section

import app.commentary.CommentTab
import com.flipboard.data.models.Commentary
import flipboard.model.FeedItem

/** What a comment action is about. */
sealed class CommentInfo {
    /**
     * The comments of [item]: the tab to open ([commentType]), the depth of the comment acted on ([level], 0 for the
     * item itself), the comment acted on ([parentCommentary], null for the item), and whether the comment box takes
     * the focus when the comments open ([autoFocusComments]).
     */
    class ItemComment(
        val item: FeedItem,
        val commentType: CommentTab = CommentTab.COMMENTS,
        val level: Int = 0,
        val parentCommentary: Commentary? = null,
        val autoFocusComments: Boolean = false,
    ) : CommentInfo()
}
