package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Section Navigation Arguments for a section.
 */
class SectionNavArgs @JvmOverloads constructor(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val isNavFromItemPromoted: Boolean = false,
    val isScrolling: Boolean = false
)
