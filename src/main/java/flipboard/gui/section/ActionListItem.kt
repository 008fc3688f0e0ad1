/*
 * List row holding a title, an optional action name and a callback, using view type 0.
 */
package flipboard.gui.section

class ActionListItem(
    val title: String?,
    val actionName: String? = null,
    val doAction: () -> Unit = {}
) : SectionListItem(0) {
}
