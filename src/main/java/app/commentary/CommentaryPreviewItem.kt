/*
 * Adapts the list of flips to a lazy-list item callback: invoke draws the preview of the flip at
 * the given index, with its links sent to the screen.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.flipboard.data.models.Commentary

/** Item content that shows a preview of the commentary at the given index. */
class CommentaryPreviewItem(
    private val flips: List<Commentary>,
    private val screen: CommentaryScreen
) {

    @Composable
    fun drawItem(item: LazyItemScope, index: Int) {
        // The index must lie within flips; an index past the end throws instead of drawing an
        // empty item.
        val commentary = flips[index]
        // A new handler bound to the screen is made on each composition.
        CommentaryPreview(commentary, SectionLinkHandler(screen))
    }

    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        drawItem(item, index)
    }
}
