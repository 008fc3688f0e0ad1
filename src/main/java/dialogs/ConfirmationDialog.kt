/*
 * Renames the parameters of FlipboardAlertDialog. Since onConfirm is always given, tapping confirm
 * runs it without closing the dialog, so closing is the caller's job.
 */
package dialogs

import androidx.compose.runtime.Composable

/** Asks the user to confirm an action: the app's alert dialog ([FlipboardAlertDialog]) under the confirm/dismiss names. */
@Composable
fun ConfirmationDialog(
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: (() -> Unit)? = null,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    FlipboardAlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButtonText = confirmText,
        onConfirm = onConfirm,
        dismissButtonText = dismissText,
        onDismiss = onDismiss,
        title = title,
        text = text,
    )
}
