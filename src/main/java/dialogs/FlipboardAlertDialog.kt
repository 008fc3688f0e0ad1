/*
 * Wraps Material 3's AlertDialog with two text buttons. onDismissRequest also runs when the user
 * taps outside or presses back. Confirm runs only onConfirm when one is given, so that caller must
 * close the dialog itself. Dismiss runs onDismiss first and then always closes.
 */
package dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * A dialog with a title, a text and two buttons. The confirm button runs [onConfirm], or closes the dialog
 * ([onDismissRequest]) when there is none; the dismiss button runs [onDismiss] if given and then closes the dialog.
 */
@Composable
fun FlipboardAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    onConfirm: (() -> Unit)? = null,
    dismissButtonText: String,
    onDismiss: (() -> Unit)? = null,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = { (onConfirm ?: onDismissRequest)() }) { Text(confirmButtonText) }
        },
        dismissButton = {
            TextButton(onClick = {
                onDismiss?.invoke()
                onDismissRequest()
            }) { Text(dismissButtonText) }
        },
        title = title,
        text = text,
    )
}
