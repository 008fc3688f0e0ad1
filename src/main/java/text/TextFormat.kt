package text

import java.util.Locale

/** Fills in format strings of the app's resources. */
object TextFormat {
    /** [format] with its placeholders (%s, %d, %1$s...) filled with [args], in the user's locale. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)
}
