/*
 * Collects an alert's title, message, button labels and callback, then hands the builder itself to
 * a DialogFragment that builds the AlertDialog when it is created. The builder lives only in
 * memory on the fragment, so nothing of it survives process death. Callbacks receive the fragment.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Sets up an alert (title, message, up to two buttons, a {@link DialogCallback} for the buttons) and shows it as
 * a dialog fragment of an activity.
 */
public class AlertDialogBuilder {
    /**
     * Zero is never a valid resource id, so the default 0 leaves the title or button off.
     */
    private int titleRes;
    private String message;
    private int positiveRes;
    private int negativeRes;
    private DialogCallback listener;

    public AlertDialogBuilder setTitle(@StringRes int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(@StringRes int textRes) {
        this.positiveRes = textRes;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(@StringRes int textRes) {
        this.negativeRes = textRes;
        return this;
    }

    public AlertDialogBuilder setListener(DialogCallback listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the alert over {@code activity}, under {@code tag}. */
    public AlertFragment show(FragmentActivity activity, String tag) {
        AlertFragment fragment = new AlertFragment();
        // Set before show so the fragment already has the builder when onCreate and onCreateDialog
        // run.
        fragment.builder = this;
        fragment.show(activity.getSupportFragmentManager(), tag);
        return fragment;
    }

    /** The shown alert. An alert that is re-created without its builder (after the process died) closes itself. */
    public static class AlertFragment extends DialogFragment {
        AlertDialogBuilder builder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment the system restores has no builder, so it closes itself without saving
            // state.
            if (builder == null) dismissAllowingStateLoss();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext());
            // Still returns an empty dialog, because this method must return a dialog even while
            // the fragment is closing.
            if (builder == null) return dialogBuilder.create();
            if (builder.titleRes != 0) dialogBuilder.setTitle(builder.titleRes);
            if (builder.message != null) dialogBuilder.setMessage(builder.message);
            if (builder.positiveRes != 0) {
                // The buttons close the alert themselves, as AlertDialog buttons do. The callback
                // runs only when a listener was set.
                dialogBuilder.setPositiveButton(builder.positiveRes, (d, which) -> {
                    if (builder.listener != null) builder.listener.onPositive(this);
                });
            }
            if (builder.negativeRes != 0) {
                dialogBuilder.setNegativeButton(builder.negativeRes, (d, which) -> {
                    if (builder.listener != null) builder.listener.onNegative(this);
                });
            }
            return dialogBuilder.create();
        }
    }
}
