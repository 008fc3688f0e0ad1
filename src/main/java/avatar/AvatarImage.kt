/*
 * Draws a round avatar as layers in one box: a placeholder image, or initials taken from the name,
 * at the bottom, and the remote image from imageUrl on top when there is one. The spoken
 * description falls back from contentDescription to label to name, and the box is clickable only
 * when onClick is given.
 */
package avatar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * A person's round picture of [size]: the image at [imageUrl] over [placeholder] (or, without one, the initials
 * of [name]), on [backgroundColor] with a [borderColor] ring. [contentDescription] (else [label], else [name]) is
 * what a screen reader says; [onClick] makes it a button.
 */
@Composable
fun AvatarImage(
    size: Dp,
    name: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    label: String? = null,
    placeholder: Painter? = null,
    backgroundColor: Color = Color.LightGray,
    borderColor: Color = Color.Transparent,
    borderWidth: Dp = 1.dp,
    onClick: (() -> Unit)? = null,
) {
    // The first non-null of the three wins; an empty string still counts, since only null falls
    // through.
    val description = contentDescription ?: label ?: name
    // Clip comes before background and border, so both are drawn round; clickable is added only
    // when onClick is non-null, and a plain Modifier is used otherwise.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(backgroundColor)
            .border(borderWidth, borderColor, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics { this.contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // Initials show only when there is no placeholder; a placeholder fills the circle until
        // the remote image is drawn over it.
        if (placeholder != null) {
            Image(painter = placeholder, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The font size scales with the avatar: a 40 dp avatar gets 0.4 × 40 = 16 sp initials.
            Text(text = initialsOf(name), color = Color.DarkGray, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
        }
        // Drawn last, so it covers the placeholder or the initials; a null or blank URL skips
        // loading and leaves them visible. Both images have null descriptions because the box's
        // semantics already describe the avatar.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Up to two initials: "Maya Lindqvist" -> "ML". */
internal fun initialsOf(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }
