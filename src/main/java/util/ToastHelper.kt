package util

import android.content.Context
import android.widget.Toast

/** Toasts that tell of a failure. */
object ToastHelper {
    @JvmStatic
    fun showError(context: Context, messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
    }
}
