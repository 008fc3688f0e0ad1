package flipboard.gui

/**
 * Represents a menu option.
 * @property optionNameResId Resource ID of the option's name.
 * @property optionIconResId Resource ID of the option's icon.
 * @property optionAction The action of the option.
 */
private class MenuOption(
        val optionNameResId: Int,
        val optionIconResId: Int,
        val optionAction: () -> Unit
)
