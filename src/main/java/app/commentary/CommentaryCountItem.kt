package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.flipboard.data.models.Commentary

/** Single list item that shows how many likes the state currently holds. */
class CommentaryCountItem(private val likes: State<List<Commentary>>) {
    @Composable
    fun drawCount(itemScope: LazyItemScope) {
        // Reading likes.value here makes this item recompose when the list changes; an empty list
        // shows zero.
        LikedThisInline(count = likes.value.size)
    }

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        drawCount(itemScope)
    }
}
