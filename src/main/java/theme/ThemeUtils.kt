/*
 * Gathers colour, drawable, clipboard and toast helpers in one static object for Java callers.
 * Most of them forward to the ui package's helpers or to AndroidX compat calls. The three
 * theme-attribute colour methods all go through the same lookup, so each returns 0 when the theme
 * doesn't define the attribute.
 */
package theme

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import ui.getColorCompat
import ui.setTextOrGone

/** Colours and drawables of the app's resources and theme. */
object ThemeUtils {
    /** The colour resource [id]. */
    @JvmStatic
    fun getColor(context: Context, @ColorRes id: Int): Int = getColorCompat(context, id)

    /** The colour the context's theme gives [attr]. */
    @JvmStatic
    fun getThemeColor(context: Context, @AttrRes attr: Int): Int = ui.getThemeColor(context, attr)

    /** The same as [getThemeColor]. */
    @JvmStatic
    fun getAttrColor(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    /** The same as [getThemeColor]. */
    @JvmStatic
    fun resolveColor(context: Context, @AttrRes attr: Int): Int = getThemeColor(context, attr)

    /** The drawable resource [id]. */
    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    /** A copy of [drawable] tinted [color]. */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable =
        DrawableCompat.wrap(drawable.mutate()).also {
            // mutate() comes first so the tint doesn't change the constant state that other
            // drawables from the same resource share. The returned wrapped drawable must be the
            // one shown for the tint to take effect.
            DrawableCompat.setTint(it, color)
        }

    /** Shows [text] in [view], or hides the view when it is null or empty. */
    @JvmStatic
    fun setTextOrGone(view: TextView, text: CharSequence?) = view.setTextOrGone(text)

    /** Puts [text] on the clipboard. */
    @JvmStatic
    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has no label, and it replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    /** Shows the string resource [messageId] as a short toast. */
    @JvmStatic
    fun showToast(context: Context, messageId: Int) {
        // Toast resolves messageId as a string resource, so an id that doesn't exist throws
        // Resources.NotFoundException.
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
    }
}
