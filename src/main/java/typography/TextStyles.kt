/*
 * Exposes two theme.Typography styles through functions, so callers get the same shared instances.
 * Title.small returns Headline.small.
 */
package typography

import androidx.compose.ui.text.TextStyle
import theme.Typography

/** Text styles by role, as calls (the same values as theme.Typography). */
object TextStyles {
    object Title {
        fun small(): TextStyle = Typography.Headline.small
    }

    object Body {
        fun small(): TextStyle = Typography.Body.small
    }
}
