/*
 * Holds a single fixed Compose title style: 18sp bold text on a 24sp line.
 */
package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Titles of screens and bars. */
object FlipboardTextStyles {
    object Title {
        val regular = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold)
    }
}
