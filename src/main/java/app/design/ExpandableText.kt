/*
 * Shows text cut to a line limit and, only when that cut hides something, a bold toggle line below
 * it that expands or collapses the text. Whether the text overflows is learned from its own
 * layout, so the toggle appears after the first layout pass.
 */
package app.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/** Text cut to [maxLines]; when it is longer, [expandText] shows it all and [collapseText] cuts it again. */
@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle,
    color: Color,
    maxLines: Int,
    expandText: String,
    collapseText: String,
) {
    // Both flags are keyed to text, so new text starts collapsed and its overflow is measured
    // again.
    var expanded by remember(text) { mutableStateOf(false) }
    var overflows by remember(text) { mutableStateOf(false) }
    Column(modifier = modifier) {
        // Overflow is read only while collapsed: expanded text has no line limit, so its layout
        // would report no overflow and would hide the collapse toggle.
        Text(
            text = text,
            style = style,
            color = color,
            maxLines = if (expanded) Int.MAX_VALUE else maxLines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
        )
        // The toggle stays while expanded even though overflows is no longer updated, so the user
        // can always collapse again.
        if (overflows || expanded) {
            Text(
                text = if (expanded) collapseText else expandText,
                style = style.copy(fontWeight = FontWeight.Bold),
                color = color,
                modifier = Modifier.clickable { expanded = !expanded },
            )
        }
    }
}
