/*
 * Fixed text styles for the comments screen, each taken from the shared Typography scale; the
 * author name and the emphasised detail are bold copies of their base styles.
 */
package app.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import theme.Typography

/** Text styles of the comments rows: headers, author names and the small details under them. */
object AppTypography {
    object Header {
        val style: TextStyle = Typography.Headline.small
    }

    object Author {
        val style: TextStyle = Typography.Label.medium.copy(fontWeight = FontWeight.Bold)
    }

    object Detail {
        val regular: TextStyle = Typography.Body.xsmall
        val emphasis: TextStyle = Typography.Body.xsmall.copy(fontWeight = FontWeight.Bold)
    }
}
