/*
 * Keeps at most one progress dialog per activity. Opening a new one dismisses the previous one,
 * and dismissing clears the reference, so a later dismiss does nothing.
 */
package flipboard.activities

import androidx.appcompat.app.AppCompatActivity

/** The base of the app's screens. */
open class BaseActivity : AppCompatActivity() {
    private var progressDialog: ProgressDialogBuilder? = null

    /** A progress dialog to set up and show (it replaces one still showing); [dismissProgressDialog] closes it. */
    fun progressDialog(): ProgressDialogBuilder {
        progressDialog?.dismiss()
        return ProgressDialogBuilder(this).also { progressDialog = it }
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }
}
