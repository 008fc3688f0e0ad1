/*
 * Two overloads show a short-duration toast, one from a string resource id and one from ready-made
 * text.
 */
package feedback

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Short messages at the bottom of the screen. */
object Toasts {
    @JvmStatic
    fun show(context: Context, @StringRes messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun show(context: Context, message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
