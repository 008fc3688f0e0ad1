/*
 * Adapts the list of likes to a lazy-list item callback. invoke takes the item scope and an index,
 * and draws the card of that entry with the comment item's source and a link handler bound to the
 * screen.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.flipboard.data.models.Commentary

/** Item content that shows the commentary card at the given index. */
class CommentaryCardItem(
    private val likes: List<Commentary>,
    private val commentItem: CommentItem,
    private val screen: CommentaryScreen
) {
    @Composable
    fun drawCard(itemScope: LazyItemScope, index: Int) {
        // The index must lie within likes, or this lookup throws.
        val commentary = likes[index]
        // Every card gets the one source from commentItem; a new link handler is made per
        // composition.
        CommentaryCard(
            commentary,
            commentItem.source,
            SectionLinkHandler(
                screen
            )
        )
    }

    /**
     * As an operator, an instance can be called like a lambda wherever lazy item content is
     * expected.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        drawCard(itemScope, index)
    }
}
