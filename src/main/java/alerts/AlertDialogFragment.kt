/*
 * Shows an alert as a DialogFragment, with a listener told which button was pressed. Callers set
 * the resource ids, message and listener before showing it. onCreateDialog reads those fields when
 * the dialog is built and routes each button press to the DialogListener. Showing is skipped once
 * the fragment manager has saved its state.
 */
package alerts

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/** Told which button of an [AlertDialogFragment] the user pressed. */
interface DialogListener {
    fun positivePressed(dialog: DialogFragment)

    /**
     * This default does nothing, so a listener that only needs the positive button need not
     * override it.
     */
    fun negativePressed(dialog: DialogFragment) {}
}

/** An alert (a title, a message and up to two buttons) kept as a fragment of its screen. */
class AlertDialogFragment : DialogFragment() {
    /**
     * A resource id of 0 means not set, and the matching title or button is left out.
     */
    private var titleRes = 0
    private var message: CharSequence? = null
    private var messageRes = 0
    private var positiveRes = 0
    private var negativeRes = 0
    private var listener: DialogListener? = null

    fun setTitleRes(res: Int) { titleRes = res }
    fun setMessage(text: CharSequence?) { message = text }
    fun setMessageRes(res: Int) { messageRes = res }
    fun setPositiveButtonRes(res: Int) { positiveRes = res }
    fun setNegativeButtonRes(res: Int) { negativeRes = res }
    fun setListener(listener: DialogListener?) { this.listener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        if (titleRes != 0) builder.setTitle(titleRes)
        // A text set with setMessage wins over messageRes; with neither set, the dialog has no
        // message.
        when {
            message != null -> builder.setMessage(message)
            messageRes != 0 -> builder.setMessage(messageRes)
        }
        // A button is added only when its resource id is non-zero. With no listener set, pressing
        // it only closes the dialog.
        if (positiveRes != 0) builder.setPositiveButton(positiveRes) { _, _ -> listener?.positivePressed(this) }
        if (negativeRes != 0) builder.setNegativeButton(negativeRes) { _, _ -> listener?.negativePressed(this) }
        return builder.create()
    }

    fun show(activity: FragmentActivity, tag: String) {
        show(activity.supportFragmentManager, tag)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // A fragment transaction after the state is saved would throw, so in that case the dialog
        // is simply not shown.
        if (!manager.isStateSaved) super.show(manager, tag)
    }
}
