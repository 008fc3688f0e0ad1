/*
 * Wraps String.format with the default locale, so numbers follow the device's language settings.
 */
package common

import java.util.Locale

/** Formats a text with its arguments (`%s`, `%1$s`, `%d`...), in the user's locale. */
object Formatting {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)
}
