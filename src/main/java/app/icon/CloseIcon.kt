/*
 * A circular, clickable box of the given size centres the close icon, drawn at its own icon size
 * and tint, with the close-button string as its spoken label.
 */
package app.icon

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import flipboard.core.R

/** A round touch target of [size] holding the close icon drawn at [iconSize]. */
@Composable
fun CloseIcon(painter: Painter, onClick: () -> Unit, size: Dp, iconSize: Dp, tint: Color) {
    // Clipping comes before clickable, so the touch ripple stays inside the circle.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The description comes from a string resource, so screen readers announce the localised
        // close label.
        Icon(painter = painter, contentDescription = stringResource(R.string.close_button), modifier = Modifier.size(iconSize), tint = tint)
    }
}
