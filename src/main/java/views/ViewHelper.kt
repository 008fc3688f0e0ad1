package views

import android.view.View
import android.view.ViewGroup

/** Helpers for plain views. */
object ViewHelper {
    /** Lets [view] and everything inside it take touches and focus, or not. */
    @JvmStatic
    fun setInteractive(view: View, interactive: Boolean) {
        view.isEnabled = interactive
        view.importantForAccessibility = if (interactive) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setInteractive(view.getChildAt(i), interactive)
            }
        }
    }
}
