/*
 * Shows text with its mentioned users styled and clickable in Compose. annotateMentions styles
 * each "@name" of a known user that isn't followed by a name character, and tags it with the name.
 * The composable draws that text; on a tap, it looks up the tag at the tapped offset and maps it
 * back to the user. MentionTextField calls the same function, so typed and shown mentions look
 * alike.
 */
package mentiontext

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.flipboard.ui.core.R
import mentions.AuthorMention
import mentions.MentionState

/**
 * The annotation tag written by annotateMentions and read by the tap lookup.
 */
private const val MENTION_TAG = "mention"

/**
 * Text with the users it mentions ("@name") drawn as links: tapping one gives [onMentionSelected] that user.
 * [flipped] draws on a dark note, where a mention is the text's colour underlined rather than the link colour.
 */
@Composable
fun MentionSuggestions(
    modifier: Modifier = Modifier,
    mention: MentionState,
    onMentionSelected: (AuthorMention) -> Unit,
    textStyle: TextStyle = LocalTextStyle.current,
    color: Color = colorResource(R.color.text_primary),
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
    flipped: Boolean = false,
) {
    // When flipped, links take the text colour, and the underline is what marks them.
    val linkColor = if (flipped) color else colorResource(R.color.link_text)
    // Rebuilt only when the state, the link colour or flipped changes.
    val text = remember(mention, linkColor, flipped) { annotateMentions(mention, linkColor, flipped) }
    // A tap outside any mention finds no annotation and does nothing. A tagged name is matched
    // back to the first user with that name.
    ClickableText(
        text = text,
        modifier = modifier,
        style = textStyle.copy(color = color),
        softWrap = softWrap,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        onClick = { offset ->
            text.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()?.let { annotation ->
                mention.mentions.firstOrNull { it.name == annotation.item }?.let(onMentionSelected)
            }
        },
    )
}

/** The text with each "@name" of a mentioned user styled and tagged with the name. */
internal fun annotateMentions(state: MentionState, linkColor: Color, underline: Boolean): AnnotatedString =
    buildAnnotatedString {
        append(state.text)
        for (author in state.mentions) {
            val token = "@" + author.name
            // Every occurrence is styled, not only the first.
            var start = state.text.indexOf(token)
            while (start >= 0) {
                val end = start + token.length
                // getOrNull gives null when the token ends the text, which counts as a boundary.
                val nextChar = state.text.getOrNull(end)
                // "@ann" must not match inside "@anna".
                if (nextChar == null || !(nextChar.isLetterOrDigit() || nextChar == '_')) {
                    addStyle(
                        SpanStyle(
                            color = linkColor,
                            fontWeight = FontWeight.Bold,
                            textDecoration = if (underline) TextDecoration.Underline else null,
                        ),
                        start, end,
                    )
                    addStringAnnotation(MENTION_TAG, author.name, start, end)
                }
                // The search resumes after the token, so a match rejected by the boundary check
                // still moves on.
                start = state.text.indexOf(token, end)
            }
        }
    }
