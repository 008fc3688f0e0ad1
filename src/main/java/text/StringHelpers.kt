/*
 * Normalizes text for display by trimming it and capitalizing its first character.
 */
package text

import java.util.Locale

/** Small helpers on strings shown to the user. */
object StringHelpers {
    /** [value] trimmed and starting with a capital letter; null when it is null or blank. */
    @JvmStatic
    fun toDisplayText(value: String?): String? {
        val trimmed = value?.trim()
        if (trimmed.isNullOrEmpty()) return null
        // Only a lowercase first character changes, titlecased in the default locale. E.g. "
        // hello " becomes "Hello".
        return trimmed.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}
