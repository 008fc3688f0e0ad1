/*
 * Compose views for commentary. LikedThisInline shows a like count with a singular or plural
 * string. CommentaryCard shows a row with the author's avatar, display name and username, and
 * passes the author's picked section link to the caller when the row is tapped.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import avatar.AvatarImage
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import social.SectionLinkPicker
import typography.TextStyles

@Composable
fun LikedThisInline(
    count: Int
) {
    // Only a count of exactly 1 picks the singular resource; 0, negatives and every other value
    // use the plural one, so a count of 3 uses the people format.
    val res = if (count == 1) R.string.liked_this_inline_n_person_format else R.string.liked_this_inline_n_people_format
    // The format string takes the count
    ComponentCountDisplay(stringResource(res, count))
}

@Composable
fun CommentaryCard(
    commentary: Commentary,
    contentDescription: String?,
    onLinkSelected: (ValidSectionLink) -> Unit
) {
    // The link is picked once for each composition and captured by the click lambda below; null
    // sectionLinks leave it null.
    val sectionLink = commentary.sectionLinks?.let { SectionLinkPicker.pick(it) }
    // The whole row is always clickable, but when no link was picked a tap does nothing.
    Row(
        modifier = Modifier
            .clickable { sectionLink?.let { onLinkSelected(it) } }
            .background(colorResource(com.flipboard.ui.core.R.color.surface_primary))
            .fillMaxWidth()
    ) {
        // A missing display name becomes an empty string for the avatar, and a missing author
        // image passes a null URL.
        AvatarImage(
            size = 48.dp,
            name = commentary.authorDisplayName.orEmpty(),
            imageUrl = commentary.authorImage?.url,
            modifier = Modifier.padding(16.dp),
            contentDescription = contentDescription,
            borderColor = colorResource(com.flipboard.ui.core.R.color.border_stroke),
            borderWidth = 0.75.dp
        )
        // Horizontal padding is zero because the avatar's own 16dp padding already spaces the text
        // from it.
        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .align(Alignment.CenterVertically)
        ) {
            Text(
                text = commentary.authorDisplayName.orEmpty(),
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.small()
            )
            Text(
                text = "@${commentary.authorUsername}",
                color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
                style = TextStyles.Body.small()
            )
        }
    }
}
