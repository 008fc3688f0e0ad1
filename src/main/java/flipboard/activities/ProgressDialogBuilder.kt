/*
 * Collects a message and a cancel flag, then shows an AlertDialog built around a horizontal row
 * that holds a spinner and the text. The builder keeps the dialog so that dismiss can close it
 * later. Call the setters before show, because show reads them only once, when it builds the
 * dialog.
 */
package flipboard.activities

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import flipboard.core.R

/** A dialog with a spinner and a message, shown while work the user waits for is running. */
class ProgressDialogBuilder(private val activity: Activity) {
    private var message: CharSequence? = null
    private var cancelable = true
    private var dialog: AlertDialog? = null

    /**
     * The string resource is turned into text right away, using the activity's resources.
     */
    fun setMessage(@StringRes messageRes: Int): ProgressDialogBuilder = apply { message = activity.getString(messageRes) }

    /** Whether back or a tap outside closes it. */
    fun setCancelable(cancelable: Boolean): ProgressDialogBuilder = apply { this.cancelable = cancelable }

    fun show(): ProgressDialogBuilder = apply {
        val padding = activity.resources.getDimensionPixelSize(R.dimen.spacing_16)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(activity))
            addView(TextView(activity).apply {
                text = message
                setPadding(padding, 0, 0, 0)
            })
        }
        dialog = AlertDialog.Builder(activity)
            .setView(content)
            .setCancelable(cancelable)
            .create()
            .also {
                it.setCanceledOnTouchOutside(cancelable)
                // Nothing is shown on a finishing activity, but the dialog is still kept, and
                // dismiss clears it.
                if (!activity.isFinishing) it.show()
            }
    }

    fun dismiss() {
        // Calling dismiss before show, or calling it twice, does nothing beyond clearing the
        // reference.
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
