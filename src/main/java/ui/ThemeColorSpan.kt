package ui

import android.text.style.ForegroundColorSpan

/** Draws its text in the app's theme colour ([color]). */
class ThemeColorSpan(color: Int) : ForegroundColorSpan(color)
