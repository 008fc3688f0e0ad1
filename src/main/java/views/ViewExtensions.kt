package views

import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import java.util.Locale

/** The layout direction text in [language] reads in; inherited from the parent when the language is not known. */
fun layoutDirectionForLanguage(language: String?): Int =
    if (language.isNullOrBlank()) View.LAYOUT_DIRECTION_INHERIT
    else TextUtils.getLayoutDirectionFromLocale(Locale.forLanguageTag(language))

/** Tints the icon for a dark background ([inverted]) or a light one; an [active] icon takes the accent colour. */
fun FLChameleonImageView.applyInvertedTint(inverted: Boolean, active: Boolean) {
    val colorRes = when {
        active -> R.color.brand_red
        inverted -> R.color.white
        else -> R.color.icon_tint
    }
    setTintColor(ContextCompat.getColor(context, colorRes))
}
