/*
 * Fixed composables the comments screen places around its list and inside its dialogs: spacers, a
 * thread divider, a header, the empty and footer texts, and the texts of the block, remove, flag
 * and toxic-warning dialogs. Each one reads only string and color resources and holds no state, so
 * they can be called in any order.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import theme.Typography

/** The fixed parts of the comments list and the texts of its dialogs. */
object CommentaryContentDefaults {
    /** Room after the last row. */
    @Composable
    fun listEndSpacer() {
        // A fixed 24 dp of space with no background.
        Spacer(modifier = Modifier.height(24.dp))
    }

    /** Between two threads. */
    @Composable
    fun divider() {
        // An 8 dp band in the secondary surface color.
        HorizontalDivider(thickness = 8.dp, color = colorResource(R.color.surface_secondary))
    }

    /** Above a thread of comments from the open social web. */
    @Composable
    fun header() {
        // Uses the shared sectionHeader layout with the activity comments string.
        sectionHeader(stringResource(R.string.activity_comments_header))
    }

    /** Room under the threads, so the new-comment button covers none of them. */
    @Composable
    fun spacer() {
        // 96 dp is taller than the 56 dp new-comment button, leaving 40 dp to spare.
        Spacer(modifier = Modifier.height(96.dp))
    }

    /** In place of the threads, when there are no comments. */
    @Composable
    fun empty() {
        // Spans the full width on the primary surface, with 32 dp vertical padding and centred
        // tertiary-colored text.
        Text(
            text = stringResource(R.string.comments_empty),
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.surface_primary))
                .padding(horizontal = 16.dp, vertical = 32.dp),
            color = colorResource(R.color.text_tertiary),
            textAlign = TextAlign.Center,
            style = Typography.Headline.small,
        )
    }

    /** Under the empty list, when comments may be written. */
    @Composable
    fun footer() {
        // Same centring and color as empty, but with smaller body text and 8 dp vertical padding.
        Text(
            text = stringResource(R.string.comments_footer),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            color = colorResource(R.color.text_tertiary),
            textAlign = TextAlign.Center,
            style = Typography.Body.small,
        )
    }

    /**
     * The dialog titles and bodies are plain Text with no style of their own.
     */
    @Composable
    fun blockUserTitle() = Text(stringResource(R.string.block_user_title))

    @Composable
    fun blockUserText() = Text(stringResource(R.string.block_user_text))

    @Composable
    fun removeCommentTitle() = Text(stringResource(R.string.remove_comment_title))

    @Composable
    fun removeCommentText() = Text(stringResource(R.string.remove_comment_text))

    @Composable
    fun flagTitle() = Text(stringResource(R.string.flag_comment_title))

    @Composable
    fun flagText() = Text(stringResource(R.string.flag_comment_text))

    /**
     * This one has only a title; the toxic warning's body is ToxicWarningText, which adds the
     * guidelines link.
     */
    @Composable
    fun toxicWarningTitle() = Text(stringResource(R.string.toxic_warning_title))
}
