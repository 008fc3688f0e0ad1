/*
 * Renders one comment row of a lazy list from the comment at the given index, passing commentItem
 * its type label, icon, flags, menu items and action objects. The liked flag is held in remembered
 * state that is also handed to the like-toggle action.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.flipboard.data.models.Commentary
import flipboard.core.R
import flipboard.service.FlipboardManager

class CommentaryRowItem(
    private val comments: List<Commentary>,
    private val allowCommenting: Boolean,
    private val screen: CommentaryScreen,
    private val onSelect: (Commentary) -> Unit
) {
    @Composable
    fun drawRow(itemScope: LazyItemScope, index: Int) {
        val comment = comments[index]
        // The initial liked state is read only once, when the row first enters the composition.
        val likedState = remember {
            // Throws if the comment has no id.
            val isLiked =
                screen.commentaryViewModel.isLiked(comment.id!!)
            mutableStateOf(isLiked)
        }
        val manager = FlipboardManager.instance
        // Commenting needs allowCommenting, and activity comments also need fediverse enabled; the
        // flag after it holds only for activity comments when fediverse is enabled and settings
        // are not muted.
        commentItem(
            comment, manager.getTypeLabel(comment.type), if (comment.type == "activity") {
                R.drawable.ic_service_fediverse
            } else {
                null
            }, allowCommenting && (comment.type != "activity" || manager.settings.fediverseEnabled), comment.type == "activity" && manager.settings.fediverseEnabled && !manager.settings.isMuted,
            likedState.value, screen.commentaryViewModel.getCommentMenuItems(
                LocalContext.current, false, comment
            ), CommentSelectAction(onSelect, comment), CommentLikeToggleAction(
                screen, comment, likedState
            ), OpenCommentSectionLinkAction(comment, screen),
            MentionClickHandler(screen, comment)
        )
    }

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        drawRow(itemScope, index)
    }

}
