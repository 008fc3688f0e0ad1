/*
 * A Compose text field for writing a comment that shows mentioned users as links without changing
 * the typed text. It does this through a visual transformation that rebuilds a MentionState from
 * the current text and the known mentions. Edits past the length limit are dropped, and the
 * container uses the surface colour with no indicator line.
 */
package mentioninput

import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.flipboard.ui.core.R
import mentions.MentionState
import mentiontext.annotateMentions

/**
 * The field a comment is typed in, with the users mentioned in it ([mentionsString]) drawn as links. Text longer
 * than [maxLength] is not taken.
 */
@Composable
fun MentionTextField(
    modifier: Modifier = Modifier,
    mentionsString: MentionState,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    maxLength: Int,
    enabled: Boolean = true,
    placeholder: String,
    singleLine: Boolean = false,
) {
    val linkColor = colorResource(R.color.link_text)
    // A new transformation is built only when the state or colour changes; otherwise
    // recompositions reuse it.
    val transformation = remember(mentionsString, linkColor) { MentionTransformation(mentionsString, linkColor) }
    val surface = colorResource(R.color.surface_primary)
    // An edit that would exceed maxLength is ignored whole, not cut down: pasting 10 characters
    // into a 495-character field with a limit of 500 leaves the field unchanged.
    TextField(
        value = value,
        onValueChange = { if (it.text.length <= maxLength) onValueChange(it) },
        modifier = modifier,
        enabled = enabled,
        placeholder = { Text(placeholder) },
        singleLine = singleLine,
        visualTransformation = transformation,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = surface,
            unfocusedContainerColor = surface,
            disabledContainerColor = surface,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/** Styles the mentions of the typed text; the characters stay where they are. */
private class MentionTransformation(private val state: MentionState, private val linkColor: Color) : VisualTransformation {
    /**
     * The text matched is what the field holds now, not the text stored in state. Identity offsets
     * are correct because styling adds or removes no characters.
     */
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(annotateMentions(MentionState(text.text, state.mentions), linkColor, false), OffsetMapping.Identity)
}
