/*
 * Defines the app's Compose text styles as fixed values grouped by role. FlipboardTheme uses
 * Style.body as Material 3's bodyLarge, and TextStyles exposes Headline.small and Body.small.
 */
package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's text styles, by role and size. */
object Typography {
    object Style {
        /**
         * Style.h3 and Label.medium share a 14sp size and an 18sp line height; they differ only in
         * weight.
         */
        val h3 = TextStyle(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold)
        val body = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
    }

    object Headline {
        val small = TextStyle(fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold)
        val medium = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.Bold)
    }

    object Body {
        val small = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
        val xsmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    }

    object Label {
        val medium = TextStyle(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
    }
}
