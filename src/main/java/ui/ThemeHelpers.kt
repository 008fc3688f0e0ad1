/*
 * Provides top-level helpers that read colours from resources and theme attributes, and one that
 * hides empty text views. ThemeUtils in the theme package forwards to these.
 */
package ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** The colour the context's theme gives [attr] (a colour attribute or a reference to a colour). */
fun getThemeColor(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    // An attribute the theme doesn't define yields 0, which is a fully transparent colour.
    if (!context.theme.resolveAttribute(attr, value, true)) return 0
    // References are followed. A nonzero resourceId means the value came from a resource, such as
    // a colour state list, so it is loaded for its default colour; otherwise data holds the raw
    // colour.
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
}

/** The colour resource [id]. */
fun getColorCompat(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

/** A drawable of one plain colour, the colour resource [id]. */
fun getColorDrawable(context: Context, @ColorRes id: Int): Drawable = ColorDrawable(ContextCompat.getColor(context, id))

/** Shows [text], or hides the view when it is null or empty. */
fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    // GONE is used rather than INVISIBLE, so an empty view takes no space in the layout.
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
