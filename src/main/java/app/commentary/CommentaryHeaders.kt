/*
 * Composables for the top of the comments screen and some of its rows. They cover the item header
 * (a note or any other item), the attribution of a flip or note, the floating new-comment button,
 * the flips count, flip previews, the toxic warning and mention suggestions. A chosen link leaves
 * through onSectionLinkClicked or onLinkSelected. A selected mention becomes a section link built
 * from the mentioned name. Two of them extend CommentaryScreen because they need its view model,
 * one for the overflow menu and one for the guidelines address.
 */
package app.commentary

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.R
import mentions.AuthorMention
import mentions.MentionState
import mentiontext.MentionSuggestions
import social.SectionLinkPicker
import theme.Typography

/** A note (status item): its author, and its text with the users it mentions as links. */
@Composable
fun ContextStatusHeader(
    commentItem: CommentItem,
    showFullCaption: Boolean,
    onSectionLinkClicked: (ValidSectionLink) -> Unit,
) {
    val contextItem = commentItem.contextItem
    // A mention becomes a section link whose id is the mentioned name.
    val onMentionSelected: (AuthorMention) -> Unit = { mention -> onSectionLinkClicked(ValidSectionLink(mention.name)) }
    Column(modifier = Modifier.fillMaxWidth()) {
        // The context item is drawn without its text, so that the text appears only once below,
        // either in full or as the shorter mention text.
        showContextItem(contextItem.copy(text = null))
        // The full text is shown only when it is asked for and present; otherwise, including when
        // the text is null, the mention text is drawn.
        if (showFullCaption && contextItem.text != null) {
            // The whole text, however long.
            Box(modifier = Modifier.fillMaxWidth().background(colorResource(flipboard.core.R.color.note_surface_primary)).padding(16.dp)) {
                MentionSuggestions(
                    mention = MentionState.from(contextItem.text, contextItem.mentions),
                    onMentionSelected = onMentionSelected,
                    textStyle = Typography.Headline.medium,
                    color = colorResource(R.color.text_primary_reverse),
                    flipped = true,
                )
            }
        } else {
            // Here the subtitle is hidden and flipped is true.
            showMentionText(contextItem.copy(hideSubtitle = true), flipped = true, onMentionSelected = onMentionSelected)
        }
    }
}

/** Any other item: its picture, title and source. */
@Composable
fun ContextItemHeader(commentItem: CommentItem) {
    // Unlike the status header, this draws the context item whole, text included.
    showContextItem(commentItem.contextItem)
}

/**
 * Who flipped the item into a magazine (or wrote the note), with their caption: their name opens their section,
 * the magazine's name the magazine; the caption can be copied and, when [onReplyClicked] is given, replied to.
 */
@Composable
internal fun CommentaryScreen.FlipAttributionHeader(
    attribution: Attribution,
    commentItem: CommentItem,
    showFullCaption: Boolean,
    onReplyClicked: ((CommentaryAttribution) -> Unit)?,
    onSectionLinkClicked: (ValidSectionLink) -> Unit,
) {
    val context = LocalContext.current
    // Missing links become an empty list, so the author and magazine taps below do nothing.
    val links = attribution.sectionLinks.orEmpty()
    // Reply shows only when a reply callback exists and the item allows commenting, and flipped
    // follows isNote. The author tap lets SectionLinkPicker choose among all links, while the
    // magazine tap takes the second link; with only one link, the magazine tap does nothing.
    showFlipAttribution(
        flipAttribution = attribution,
        name = attribution.authorName,
        avatarPlaceholder = flipboard.core.R.drawable.ic_avatar_placeholder,
        flipped = attribution.isNote,
        showReply = onReplyClicked != null && commentItem.allowCommenting,
        overflowOptions = commentaryViewModel.getCommentMenuItems(context, true, null),
        onReplySelect = { onReplyClicked?.invoke(CommentaryAttribution.FromAttribution(attribution)) },
        onClickAuthor = { SectionLinkPicker.pick(links)?.let(onSectionLinkClicked) },
        onClickMagazine = { links.getOrNull(1)?.let(onSectionLinkClicked) },
        onMentionSelected = { mention -> onSectionLinkClicked(ValidSectionLink(mention.name)) },
    )
}

/** The floating button that starts a comment on the item itself. */
@Composable
fun NewCommentButton(commentItem: CommentItem, onReplyClicked: (CommentaryAttribution) -> Unit) {
    // The label is set on the Box with merged descendants, so the box and the button inside it are
    // read as one element.
    val description = stringResource(R.string.new_comment_button)
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(colorResource(R.color.surface_primary_reverse))
            .semantics(mergeDescendants = true) { contentDescription = description },
    ) {
        commentButton(
            modifier = Modifier.size(56.dp),
            tint = colorResource(R.color.text_primary_reverse),
        ) {
            // Passes no commentary, only the item's title.
            onReplyClicked(CommentaryAttribution.FromCommentary(null, commentItem.contextItem.title))
        }
    }
}

/** How many people flipped the item. */
@Composable
fun FlipsCountHeader(count: Int) {
    // Only a count of exactly 1 takes the singular string; 0 and every other count take the plural
    // form.
    val res = if (count == 1) R.string.flipped_this_inline_n_person_format else R.string.flipped_this_inline_n_people_format
    ComponentCountDisplay(stringResource(res, count))
}

/** A flip of the item: who flipped it (opening their section, or the magazine's) and their caption. */
@Composable
fun CommentaryPreview(commentary: Commentary, onLinkSelected: (ValidSectionLink) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.surface_primary))) {
        // Passes a null source, while the like cards pass the item's source.
        CommentaryCard(commentary, null, onLinkSelected)
        // Blank or missing text adds no row; the text starts 80 dp in from the start edge.
        commentary.text?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                modifier = Modifier.padding(start = 80.dp, end = 16.dp, bottom = 12.dp),
                color = colorResource(R.color.text_primary),
                style = Typography.Body.small,
            )
        }
    }
}

/** Why a comment was held back, with a link to the community guidelines. */
@Composable
internal fun CommentaryScreen.ToxicWarningText(commentItem: CommentItem) {
    val context = LocalContext.current
    Column {
        Text(text = stringResource(R.string.toxic_warning_text), style = Typography.Body.small)
        Text(
            text = stringResource(R.string.community_guidelines),
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable {
                    // The address is built only on a tap, and runCatching drops any exception from
                    // starting the activity, such as having no app to view it.
                    val url = commentaryViewModel.communityGuidelinesUrl()
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                },
            color = colorResource(R.color.link_text),
            textDecoration = TextDecoration.Underline,
            style = Typography.Body.small,
        )
    }
}

/** A user to mention, as suggested while "@name" is typed. */
@Composable
fun MentionItem(mention: AuthorMention, onClick: () -> Unit) {
    // Shown with a leading "@", and a tap anywhere on the full-width row calls onClick.
    Text(
        text = "@" + mention.name,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = colorResource(R.color.text_primary),
        fontWeight = FontWeight.Bold,
        style = Typography.Body.small,
    )
}
