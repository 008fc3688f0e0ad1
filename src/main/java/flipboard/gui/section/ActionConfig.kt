package flipboard.gui.section

/**
 * Describes an action button: its type, its icons when idle and when selected,
 * and how its count is shown.
 */
class ActionConfig(
    val type: ActionType,
    val contentDescriptionResId: Int,
    val iconResId: Int,
    val isSelectable: Boolean = false,
    val selectedIconResId: Int = iconResId,
    val tintSelectedIcon: Boolean = true,
    val countDisplay: CountDisplay = CountDisplay.INVISIBLE_IF_ZERO,
    val isLongPressable: Boolean = false
) {
    /**
     * The constructor defaults to INVISIBLE_IF_ZERO, so only configs that pass ALWAYS_GONE never
     * show a count.
     */
    enum class CountDisplay {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
