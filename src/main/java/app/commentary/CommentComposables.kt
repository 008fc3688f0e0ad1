/*
 * Builds the Compose pieces of a comment thread: a comment-count label, a section header, a single
 * comment row and a "replying to" banner. In commentItem, the comment's ancestors drive an indent
 * and thread line. An author row follows with avatar, name, timestamp, optional like and reply
 * buttons and an overflow menu, then mention suggestions derived from the comment. Every user
 * action is forwarded to callbacks supplied by the caller. The only state these functions keep
 * themselves is the MentionState remembered per commentary.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import avatar.AvatarImage
import app.design.AppTypography
import app.design.ExpandableText
import util.formatTimestamp
import app.icon.CloseIcon
import mentions.AuthorMention
import mentions.MentionState
import mentiontext.MentionSuggestions
import com.flipboard.data.models.Commentary
import com.flipboard.ui.core.R

@Composable
fun commentCountLabel(count: Int) {
    // Only a count of exactly 1 takes the singular format; 0 and every other value use the plural
    // one, and the count is passed as the format argument either way.
    val formatRes = if (count == 1) {
        flipboard.core.R.string.comment_single_inline_format
    } else {
        flipboard.core.R.string.comments_multiple_inline_format
    }
    ComponentCountDisplay(stringResource(formatRes, count))
}

/**
 * Fills the width on the primary surface with 16dp padding on top and sides but only 4dp below, so
 * the header sits close to the content after it.
 */
@Composable
fun sectionHeader(headerText: String) {
    Text(
        text = headerText,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.surface_primary))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        color = colorResource(R.color.text_primary),
        style = AppTypography.Header.style
    )
}

/**
 * Renders one comment row. showLike and showReply only hide their buttons, the overflow menu is
 * shown in every case, and all clicks go to the given callbacks.
 */
@Composable
fun commentItem(
    commentary: Commentary,
    avatarContentDescription: String?,
    avatarResId: Int?,
    showReply: Boolean,
    showLike: Boolean,
    isLiked: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickLike: () -> Unit,
    onClickAuthor: () -> Unit,
    onMentionSelected: (AuthorMention) -> Unit
) {
    // The intrinsic minimum height gives the row a definite height, so the thread line below,
    // which uses fillMaxHeight, stretches to the height of the comment content.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
            .background(colorResource(R.color.surface_primary))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // Indentation and a vertical line for nested replies
        val ancestors = commentary.ancestors
        if (ancestors.isNotEmpty()) {
            // Nesting depth is ancestors.size. With 3 ancestors the indent is (3 - 1) * 16 = 32dp,
            // then the 2dp line, then a 16dp gap. One ancestor gets only the line and gap, and a
            // top-level comment gets none of them.
            if (ancestors.size > 1) {
                Spacer(
                    modifier = Modifier.width((ancestors.size - 1) * 16.dp)
                )
            }
            Spacer(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(2.dp)
                    .background(colorResource(R.color.surface_primary_reverse))
            )
            Spacer(modifier = Modifier.width(16.dp))
        }
        Column(
            modifier = Modifier.padding(vertical = 4.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null display name becomes an empty name, and the placeholder painter is built
                // only when avatarResId is non-null. Both the avatar and the name text call
                // onClickAuthor.
                AvatarImage(
                    size = 32.dp,
                    name = commentary.authorDisplayName.orEmpty(),
                    imageUrl = commentary.authorImage?.url,
                    contentDescription = avatarContentDescription,
                    placeholder = avatarResId?.let { painterResource(it) },
                    backgroundColor = colorResource(flipboard.core.R.color.white),
                    borderColor = colorResource(R.color.border_stroke),
                    borderWidth = 0.75.dp,
                    onClick = onClickAuthor
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Weight 1f gives the name and date the leftover width, so the action buttons stay
                // at the end and long names are ellipsized to one line.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = commentary.authorDisplayName.orEmpty(),
                        color = colorResource(R.color.text_primary),
                        modifier = Modifier.clickable(onClick = onClickAuthor),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTypography.Author.style
                    )
                    // A null dateCreated yields empty text rather than skipping the Text, so the
                    // header row keeps its two-line layout.
                    Text(
                        text = commentary.dateCreated?.let { date ->
                            formatTimestamp(date, LocalContext.current, false)
                        }.orEmpty(),
                        color = colorResource(R.color.text_tertiary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTypography.Detail.regular
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Each optional button comes with its own trailing 8dp gap, so hiding it removes
                // the gap as well.
                if (showLike) {
                    likeButton(
                        modifier = Modifier.size(32.dp),
                        liked = isLiked,
                        tint = colorResource(R.color.icon_primary),
                        onClick = onClickLike
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                if (showReply) {
                    replyButton(
                        modifier = Modifier.size(32.dp),
                        tint = colorResource(R.color.icon_primary),
                        onSelect = onReplySelect
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // Receives the whole commentary along with the option list, so the menu entries
                // can act on this comment.
                overflowMenu(
                    modifier = Modifier.size(32.dp),
                    tint = colorResource(R.color.icon_primary),
                    commentary = commentary,
                    overflowOptions = overflowOptions
                )
            }
            // Keyed on commentary, so MentionState.from runs again only when a different (unequal)
            // commentary is passed, not on every recomposition.
            remember(commentary) { MentionState.from(commentary) }.let { state ->
                MentionSuggestions(
                    modifier = Modifier.padding(top = 8.dp),
                    mention = state,
                    onMentionSelected = onMentionSelected
                )
            }
        }
    }
}

/**
 * Banner on the tertiary surface naming whoever is being replied to. The subtitle and the clear
 * button are each optional.
 */
@Composable
fun replyingToHeader(
    replyingToName: String,
    replyingToSubtitle: String? = null,
    onClear: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.surface_tertiary))
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With onClear, a 36dp close icon leads the row. Without it, a 12dp spacer takes its
            // place so the title lines up with the 12dp start padding of the subtitle. That is why
            // the title's own start padding is 0.
            if (onClear != null) {
                CloseIcon(
                    painter = painterResource(flipboard.core.R.drawable.ic_clear_round),
                    onClick = { onClear() },
                    size = 36.dp,
                    iconSize = 20.dp,
                    tint = colorResource(flipboard.core.R.color.gray45)
                )
            } else {
                Spacer(modifier = Modifier.width(12.dp))
            }
            Text(
                text = stringResource(flipboard.core.R.string.replying_to_format, replyingToName),
                modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.Detail.emphasis
            )
        }
        // A null subtitle is omitted, but an empty string is still rendered. The text is capped at
        // two lines with more and less labels for expanding and collapsing it.
        if (replyingToSubtitle != null) {
            ExpandableText(
                text = replyingToSubtitle,
                modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp),
                style = AppTypography.Detail.regular,
                color = colorResource(R.color.text_primary),
                maxLines = 2,
                expandText = stringResource(flipboard.core.R.string.more_button),
                collapseText = stringResource(flipboard.core.R.string.less_button)
            )
        }
    }
}
