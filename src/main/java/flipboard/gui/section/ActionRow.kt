/*
 * A tappable list row with a label, an optional description, an icon and a callback, using view
 * type 1.
 */
package flipboard.gui.section

internal class ActionRow(
    val actionName: String,
    val actionDescription: String?,
    val actionIconResId: Int,
    val doAction: () -> Unit
) : SectionListItem(1)
