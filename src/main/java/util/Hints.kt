/*
 * Shows one-time popup hints below a control, and records in private shared preferences that each
 * hint was shown.
 */
package util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import flipboard.core.R
import theme.ThemeUtils

/** One-time hints that point at a control the user may not know: each is shown once, then never again. */
object Hints {
    private const val PREFS = "hints"
    private const val PERSONALIZE = "personalize_hint_shown"

    /**
     * Points at [anchor] (a personalize button) with a hint that the feed can be personalized there, the first time
     * only. Returns whether the hint was shown.
     */
    @JvmStatic
    fun showPersonalizeHint(activity: Activity, anchor: View): Boolean {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The shown flag is checked first. A finishing activity, or an anchor with no window token
        // yet, would make the popup fail, so the hint is skipped and not marked, and it can be
        // tried again later.
        if (prefs.getBoolean(PERSONALIZE, false) || activity.isFinishing || anchor.windowToken == null) return false
        // The hint is marked shown before the popup appears, so any later failure still counts as
        // shown. apply() writes the flag asynchronously.
        prefs.edit().putBoolean(PERSONALIZE, true).apply()
        val padding = activity.resources.getDimensionPixelSize(R.dimen.hint_padding)
        val text = TextView(activity).apply {
            setText(R.string.personalize_hint)
            setTextColor(ThemeUtils.getColor(activity, R.color.hint_text))
            setBackgroundColor(ThemeUtils.getColor(activity, R.color.hint_background))
            setPadding(padding, padding, padding, padding)
        }
        // The popup is not focusable, so the screen behind keeps key input. A tap on the hint text
        // closes it.
        val popup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        popup.isOutsideTouchable = true
        text.setOnClickListener { popup.dismiss() }
        popup.showAsDropDown(anchor)
        return true
    }
}
