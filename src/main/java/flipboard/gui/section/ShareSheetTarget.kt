/*
 * Identifies what a share sheet shares, either a feed item or a section, each with a title string
 * resource and a temporary-background flag; both default to the share button title with the flag
 * on, and @JvmOverloads gives Java callers shorter constructors.
 */
package flipboard.gui.section

import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

//region Target
sealed class ShareSheetTarget(val sheetTitleResId: Int, val useTemporaryBackground: Boolean) {
    class FeedItemTarget @JvmOverloads constructor(
            val item: FeedItem,
            sheetTitleResId: Int = R.string.share_button,
            useTemporaryBackground: Boolean = true
    ) : ShareSheetTarget(sheetTitleResId, useTemporaryBackground)

    class SectionTarget @JvmOverloads constructor(
            val section: Section,
            sheetTitleResId: Int = R.string.share_button,
            useTemporaryBackground: Boolean = true
    ) : ShareSheetTarget(sheetTitleResId, useTemporaryBackground)
}
//endregion
