/*
 * Wraps a PopupMenu that is built by chaining calls. Each addItem appends a title and its action,
 * and the item's index serves as its menu id, which the click listener uses to find the action.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu

/** A menu of options that drops down from [anchor]; each option runs its action when tapped. */
class OptionsPopup(private val context: Context, anchor: View) {
    private val popupMenu = PopupMenu(context, anchor)
    private val actions = ArrayList<() -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener { menuItem ->
            actions.getOrNull(menuItem.itemId)?.invoke()
            // Every tap counts as handled, even one with no action.
            true
        }
    }

    fun addItem(title: CharSequence, action: () -> Unit): OptionsPopup {
        // The id and the order both equal the action's index; the third item gets id 2 and runs
        // actions[2].
        popupMenu.menu.add(0, actions.size, actions.size, title)
        actions.add(action)
        return this
    }

    fun addItem(@StringRes titleRes: Int, action: () -> Unit): OptionsPopup = addItem(context.getString(titleRes), action)

    fun show() {
        popupMenu.show()
    }
}
