package app.commentary

import com.flipboard.data.models.Commentary

/**
 * Pairs a menu option kind with its action, which receives a commentary that may be null.
 */
data class OverflowMenuOption(val optionType: OverflowMenuOptionType, val onAction: (Commentary?) -> Unit)
