/*
 * Draws one drawable icon centred in a circular clickable box. The caller's modifier sizes the box
 * and iconModifier sizes the icon inside it.
 */
package components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/** A drawable icon that acts as a button: [modifier] sizes the touch target, [iconModifier] the icon in it. */
@Composable
fun ActionIcon(
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    contentDescription: String? = null,
) {
    // Clip comes before clickable so the press indication is drawn inside the circle and not over
    // the full rectangle.
    Box(
        modifier = modifier.clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // With the default Unspecified tint, the drawable keeps its own colours.
        Icon(painter = painterResource(iconRes), contentDescription = contentDescription, modifier = iconModifier, tint = tint)
    }
}
