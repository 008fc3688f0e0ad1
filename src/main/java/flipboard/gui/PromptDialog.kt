/*
 * Wraps an AlertDialog.Builder. create sets the title and message, the setters add buttons, and
 * show builds and shows the dialog. Buttons must be set before show, because they only change the
 * builder.
 */
package flipboard.gui

import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/** A question to the user with a title, a message and up to two answers. */
class PromptDialog private constructor(
    private val activity: FlipboardActivity,
    private val builder: AlertDialog.Builder,
    private val fullscreen: Boolean,
) {
    fun setPositiveButton(textRes: Int, onClick: () -> Unit) {
        builder.setPositiveButton(textRes) { _, _ -> onClick() }
    }

    fun setNegativeButton(textRes: Int) {
        // With a null listener, the negative button simply closes the dialog.
        builder.setNegativeButton(textRes, null)
    }

    fun show() {
        // When the activity is not running, the prompt is dropped, not deferred.
        if (!activity.isRunning()) return
        val dialog = builder.show()
        // Stretches the shown dialog's window to fill the screen.
        if (fullscreen) dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        /** [isFullscreenOnPhone] asks for the whole screen on phones. */
        @JvmStatic
        fun create(activity: FlipboardActivity, title: String, message: String, isFullscreenOnPhone: Boolean): PromptDialog {
            // Tablets never get the full-screen layout, even when it is asked for.
            val fullscreen = isFullscreenOnPhone && !activity.resources.getBoolean(R.bool.is_tablet)
            return PromptDialog(activity, AlertDialog.Builder(activity).setTitle(title).setMessage(message), fullscreen)
        }
    }
}
