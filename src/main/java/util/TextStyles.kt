package util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan

/** Text styled for menus and sheets. */
object TextStyles {
    /** [text] in bold, as a name stands out in a menu row. */
    @JvmStatic
    fun styled(text: String): CharSequence = SpannableString(text).apply {
        setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
