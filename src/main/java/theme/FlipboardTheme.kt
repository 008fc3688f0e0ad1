/*
 * Wraps Compose content in a Material 3 theme and, inside it, a Material 2 theme. Both are built
 * from the same app colour resources, so components from either library get matching colours.
 */
package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/** The app's look for its Compose screens: its colours and text styles over Material (both Material 2 and 3 parts). */
@Composable
fun FlipboardTheme(content: @Composable () -> Unit) {
    // The primary text colour serves as the primary colour and as every on-colour. The primary
    // surface serves as the surface, the background and on-primary, so filled primary elements
    // swap the text and surface colours.
    val textPrimary = colorResource(R.color.text_primary)
    val surface = colorResource(R.color.surface_primary)
    val surfaceSecondary = colorResource(R.color.surface_secondary)
    // Only bodyLarge is replaced, so the other Material 3 text styles keep their defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = textPrimary,
            onPrimary = surface,
            surface = surface,
            onSurface = textPrimary,
            background = surface,
            onBackground = textPrimary,
            surfaceVariant = surfaceSecondary,
        ),
        typography = androidx.compose.material3.Typography(bodyLarge = Typography.Style.body),
    ) {
        // This theme is nested, so Material 2 components in the content read these colours. The
        // resources are read once and shared by both themes.
        androidx.compose.material.MaterialTheme(
            colors = androidx.compose.material.lightColors(primary = textPrimary, surface = surface, background = surface, onSurface = textPrimary),
            content = content,
        )
    }
}
