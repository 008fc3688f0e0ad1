package utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.graphics.Typeface

/** Styles a page title of the form "Parent:\nSubsection": the first line bold, the lines after it smaller. */
object TitleDecorator {
    private const val SUBTITLE_SCALE = 0.8f

    @JvmStatic
    fun decorate(title: CharSequence): CharSequence {
        val spannable = SpannableString(title)
        val lineEnd = title.indexOf('\n').takeIf { it >= 0 } ?: title.length
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, lineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (lineEnd < title.length) {
            spannable.setSpan(RelativeSizeSpan(SUBTITLE_SCALE), lineEnd, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }
}
