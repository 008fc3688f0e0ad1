/*
 * A text view that always reads as the pinned label and starts in the phone colours. Tablet
 * layouts switch it with setTabletColorScheme(true) after construction.
 */
package com.flipboard.ui.core.tag

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.flipboard.ui.core.R

/** The "Pinned" tag on an item its section pinned to the top. */
class PinnedItemTag @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        setText(R.string.pinned_item_tag)
        setTabletColorScheme(false)
    }

    /** The tablet's colours (accent text on a light pill) or the phone's (white text on an accent pill). */
    fun setTabletColorScheme(tablet: Boolean) {
        // Each branch sets both the text colour and the background, so switching schemes in either
        // direction leaves nothing of the other.
        if (tablet) {
            setTextColor(ContextCompat.getColor(context, R.color.brand_red))
            setBackgroundResource(R.drawable.pinned_tag_background_tablet)
        } else {
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setBackgroundResource(R.drawable.pinned_tag_background)
        }
    }
}
