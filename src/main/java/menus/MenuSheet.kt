/*
 * Shows options as a list in an AlertDialog; each option pairs a title with an action that runs
 * after the dialog is dismissed.
 */
package menus

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity

/** A list of options in a dialog: a tap on one closes the dialog and runs its action. */
internal object MenuSheet {
    class Option(val title: String, val action: () -> Unit)

    fun show(activity: FlipboardActivity, title: CharSequence?, options: List<Option>): AlertDialog? {
        /**
         * With no options, no dialog is shown and null is returned.
         */
        if (options.isEmpty()) return null
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(options.map { it.title }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // which is the tapped row's index, in the same order as options.
                options[which].action()
            }
            .show()
    }
}
