/*
 * Jetpack Compose functions that draw the pieces of a commentary card: a context header with an
 * optional thumbnail, a text block with tappable mentions, and a flip attribution row.
 * showFlipAttribution chooses surface and text colours from the isNote and isPrimary flags, then
 * asks buildAttributionText for an AnnotatedString whose "link" annotations mark the author and
 * magazine ranges. When that text is tapped, handleAttributionClick reads those annotations back
 * at the tapped offset and calls the matching callback. Each function draws only from the
 * ContextItem or Attribution passed in, and each optional part is skipped when its value is null.
 */
package app.commentary

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import avatar.AvatarImage
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.flipboard.ui.core.R
import flipboard.core.R as CoreR
import mentions.AuthorMention
import mentions.MentionState
import mentiontext.MentionSuggestions
import theme.Typography
import util.formatTimestamp

/**
 * Draws the context header on the reverse primary surface, with an optional 48dp thumbnail beside
 * a title and a subtitle, each limited to one line.
 */
@Composable
fun showContextItem(contextItem: ContextItem) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(
                colorResource(id = R.color.surface_primary_reverse),
            )
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(),
        ) {
            // When imageUrl is null, the image and its 8dp spacer are both left out, so the text
            // column starts right at the 16dp padding.
            contextItem.imageUrl?.let {
                // Coil loads the URL off the main thread and crossfades it in, cropped to a square
                // with 4dp rounded corners; the null contentDescription marks it as decorative for
                // accessibility.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(it)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(8.dp))
            }
            Column(verticalArrangement = Arrangement.Center) {
                // The 4dp gap is emitted only together with the title, so a subtitle shown alone
                // has no empty space above it.
                contextItem.title?.let {
                    Text(
                        text = it,
                        color = colorResource(id = R.color.text_primary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = Typography.Headline.small,
                    )
                    Spacer(Modifier.height(4.dp))
                }
                contextItem.subtitle?.let {
                    Text(
                        text = it,
                        color = colorResource(id = R.color.text_secondary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = Typography.Body.small,
                    )
                }
            }
        }
    }
}

/**
 * Shows the item's text with mention spans on the primary note surface, followed by an optional
 * grey subtitle.
 */
@Composable
fun showMentionText(
    contextItem: ContextItem,
    flipped: Boolean,
    onMentionSelected: (AuthorMention) -> Unit,
) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(id = CoreR.color.note_surface_primary))
            .padding(16.dp),
    ) {
        // MentionState.from pairs the raw text with contextItem.mentions; a tapped mention goes to
        // onMentionSelected, and the text wraps over at most 5 lines.
        contextItem.text?.let {
            MentionSuggestions(
                mention = MentionState.from(it, contextItem.mentions),
                onMentionSelected = onMentionSelected,
                textStyle = Typography.Headline.medium,
                color = colorResource(
                    id = R.color.text_primary_reverse,
                ),
                maxLines = 5,
                softWrap = true,
                flipped = flipped,
            )
        }
        // The subtitle needs both a non-null value and hideSubtitle false; its 8dp spacer sits
        // inside the same branch, so no gap is left when it is hidden.
        if (contextItem.subtitle != null && !contextItem.hideSubtitle) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = contextItem.subtitle,
                color = colorResource(id = CoreR.color.gray_medium_light),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Typography.Body.small,
            )
        }
    }
}

/**
 * Draws one attribution: an optional caption, then a row with the avatar, the attribution text and
 * time, a reply button and an overflow menu.
 */
@Composable
fun showFlipAttribution(
    flipAttribution: Attribution,
    name: String?,
    avatarPlaceholder: Int?,
    flipped: Boolean,
    showReply: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (AuthorMention) -> Unit,
) {
    // Notes use the primary or secondary note surface depending on isPrimary; non-notes always use
    // surface_secondary, whatever isPrimary is.
    val background = if (flipAttribution.isNote) {
        if (flipAttribution.isPrimary) {
            CoreR.color.note_surface_primary
        } else {
            CoreR.color.note_surface_secondary
        }
    } else {
        R.color.surface_secondary
    }
    val contentColor = if (flipAttribution.isNote) {
        R.color.text_primary_reverse
    } else {
        R.color.text_primary
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = background))
            .padding(
                horizontal = 16.dp,
                vertical = 8.dp,
            ),
    ) {
        // The content colour is resolved once and reused for the caption, the attribution text
        // style, and the reply and overflow tints.
        val resolvedContentColor = colorResource(id = contentColor)
        // The caption appears only on non-primary attributions that have one, and its 12dp spacer
        // goes with it.
        if (flipAttribution.caption != null && !flipAttribution.isPrimary) {
            MentionSuggestions(
                mention = MentionState.from(flipAttribution.caption, flipAttribution.mentions),
                onMentionSelected = onMentionSelected,
                textStyle = Typography.Body.small,
                color = resolvedContentColor,
                maxLines = 5,
                softWrap = true,
                flipped = flipped,
            )
            Spacer(Modifier.height(12.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null authorName is passed as an empty string, and a placeholder painter is built
            // only when a resource id is given; tapping the avatar calls the same onClickAuthor as
            // the author link.
            AvatarImage(
                40.dp,
                name = flipAttribution.authorName ?: "",
                imageUrl = flipAttribution.authorImageUrl,
                label = name,
                placeholder = avatarPlaceholder?.let { painterResource(id = it) },
                backgroundColor = colorResource(id = CoreR.color.white),
                borderColor = colorResource(id = R.color.border_stroke),
                onClick = onClickAuthor,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) makes this column take the width left over, which keeps the reply and
            // overflow buttons pinned to the row's end.
            Column(
                Modifier
                    .weight(1f),
            ) {
                // The span colour, gray_medium_light for notes and text_tertiary otherwise, tints
                // only the words between the author and the magazine.
                val attributionText = buildAttributionText(
                    flipAttribution,
                    LocalContext.current,
                    colorResource(
                        id = if (flipAttribution.isNote) {
                            CoreR.color.gray_medium_light
                        } else {
                            R.color.text_tertiary
                        },
                    ),
                )
                // If buildAttributionText returns null because the author name is blank, no
                // attribution text is drawn; otherwise each tap passes its character offset to
                // handleAttributionClick.
                attributionText?.let { annotatedText ->
                    ClickableText(
                        text = annotatedText,
                        style = Typography.Label.medium.copy(color = resolvedContentColor),
                        onClick = { index ->
                            handleAttributionClick(annotatedText, onClickAuthor, onClickMagazine, index)
                        },
                    )
                }
                val formattedTime = flipAttribution.timestamp?.let {
                    formatTimestamp(it, LocalContext.current, false)
                }
                // The time colour depends on both flags: cta_gray for a primary note,
                // gray_medium_light for a secondary note, and text_tertiary for anything that is
                // not a note.
                formattedTime?.let { publishedAt ->
                    Text(
                        text = publishedAt,
                        color = colorResource(
                            id = if (flipAttribution.isNote) {
                                if (flipAttribution.isPrimary) {
                                    CoreR.color.cta_gray
                                } else {
                                    CoreR.color.gray_medium_light
                                }
                            } else {
                                R.color.text_tertiary
                            },
                        ),
                        style = Typography.Body.xsmall,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            if (showReply) {
                replyButton(
                    modifier = Modifier.size(32.dp),
                    tint = resolvedContentColor,
                    onSelect = onReplySelect,
                )
            }
            // This spacer is added even when showReply is false, so without a reply button the gap
            // before the overflow menu is 8dp plus 8dp, or 16dp.
            Spacer(Modifier.width(8.dp))
            overflowMenu(
                modifier = Modifier.size(32.dp),
                tint = resolvedContentColor,
                commentary = null,
                overflowOptions = overflowOptions,
            )
        }
    }
}

/**
 * Looks up the "link" annotations at the tapped offset and uses only the first one; a tap outside
 * every tagged range does nothing.
 */
private fun handleAttributionClick(
    annotatedText: AnnotatedString,
    onClickAuthor: (() -> Unit),
    onClickMagazine: (() -> Unit),
    index: Int,
) {
    annotatedText.getStringAnnotations(tag = "link", start = index, end = index)
        .firstOrNull()?.let {
            // Any annotation item other than "author" or "magazine" is ignored.
            when (it.item) {
                "author" -> {
                    onClickAuthor()
                }
                "magazine" -> {
                    onClickMagazine()
                }
            }
        }
}

/**
 * Builds the attribution line in one of three forms, depending on which of the author name and
 * magazine title are non-blank.
 */
private fun buildAttributionText(
    flipAttribution: Attribution,
    context: Context,
    spanColor: Color,
): AnnotatedString? {
    // With both values present, the localized format string combines them; isNullOrBlank lets the
    // compiler smart-cast authorName and magazineTitle to non-null below.
    return if (!flipAttribution.magazineTitle.isNullOrBlank() && !flipAttribution.authorName.isNullOrBlank()) {
        val text = context.getString(
            CoreR.string.flipped_by_user_in_magazine_format,
            flipAttribution.authorName,
            flipAttribution.magazineTitle,
        )
        // The author annotation always covers offsets 0 up to the author name's length. For
        // example, a 3-character name makes taps at offsets 0, 1 and 2 open the author.
        buildAnnotatedString {
            append(text)
            // Tagged ranges route clicks to the author or the magazine.
            addStringAnnotation(
                tag = "link",
                annotation = "author",
                start = 0,
                end = flipAttribution.authorName.length,
            )
            // The magazine range runs from the first occurrence of the title after the author name
            // to the end of the text, so this relies on the format string putting the magazine
            // title last.
            val magazineStartIndex = text.indexOf(
                string = flipAttribution.magazineTitle,
                startIndex = flipAttribution.authorName.length,
            )
            // The colour span starts just after the first occurrence of the author name and ends
            // where the magazine title starts. For example, with the name found at 0 with length 3
            // and the title at 12, characters 3 through 11 take spanColor.
            addStyle(
                style = SpanStyle(color = spanColor),
                start = text.indexOf(
                    flipAttribution.authorName,
                    0,
                ) + flipAttribution.authorName.length,
                end = magazineStartIndex,
            )
            addStringAnnotation(
                tag = "link",
                annotation = "magazine",
                start = magazineStartIndex,
                end = text.length,
            )
        }
    } else if (!flipAttribution.authorName.isNullOrBlank()) {
        // With no magazine, the text is just the author name, tagged as an author link from start
        // to end and left without a colour span.
        buildAnnotatedString {
            append(flipAttribution.authorName)
            addStringAnnotation(
                tag = "link",
                annotation = "author",
                start = 0,
                end = flipAttribution.authorName.length,
            )
        }
    } else {
        // A null result tells the caller to draw no attribution text at all.
        null
    }
}
