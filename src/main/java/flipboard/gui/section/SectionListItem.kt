/*
 * Sealed base for section list rows, carrying the viewType number each subclass fixes, such as 0
 * or 1.
 */
package flipboard.gui.section

sealed class SectionListItem(
    val viewType: Int
)
