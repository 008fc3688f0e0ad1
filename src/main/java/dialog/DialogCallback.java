/*
 * Empty default handlers let subclasses override only the button they care about.
 */
package dialog;

import androidx.fragment.app.DialogFragment;

/** Hears which button of an alert dialog the user tapped; override the ones of interest. */
public abstract class DialogCallback {
    public void onPositive(DialogFragment dialog) {
    }

    public void onNegative(DialogFragment dialog) {
    }
}
