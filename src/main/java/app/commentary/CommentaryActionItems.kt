package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.flipboard.data.models.Commentary

/** Item content that shows the commentary card at the given index. */
class CommentaryActionItems(
    private val comments: List<Commentary>,
    private val commentItem: CommentItem,
    private val screen: CommentaryScreen
) {
    @Composable
    fun drawActionItem(item: LazyItemScope, index: Int) {
        // The index must lie within comments, or this lookup throws.
        val commentary = comments[index]
        // Every card gets the one source from commentItem; a new link handler is made per
        // composition.
        CommentaryCard(
            commentary,
            this@CommentaryActionItems.commentItem.source,
            SectionLinkHandler(
                this@CommentaryActionItems.screen
            )
        )
    }

    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        this.drawActionItem(item, index)
    }
}
