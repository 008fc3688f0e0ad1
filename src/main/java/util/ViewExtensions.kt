package util

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity

/** The screen this view is shown on. */
fun View.findActivity(): FlipboardActivity {
    var context: Context? = context
    while (context is ContextWrapper) {
        if (context is FlipboardActivity) return context
        context = context.baseContext
    }
    throw IllegalStateException("View is not shown in a FlipboardActivity")
}

/** Shows [text], and the view only when there is text to show. */
fun TextView.applyText(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
