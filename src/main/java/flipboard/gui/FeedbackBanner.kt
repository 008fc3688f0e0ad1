/*
 * Builds a dark vertical panel with a title, a grey subtitle and a right-aligned row of text
 * buttons, and hands it to Snackbars to pin at the bottom of the activity's content view. create
 * makes the banner and addAction adds buttons to it; show attaches it and stores the function that
 * takes it away again. Every button runs that function before its own action, so the banner closes
 * on any tap.
 */
package flipboard.gui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import util.Snackbars

/** A banner at the bottom of the screen that tells of the user's feedback, with buttons to dismiss or undo it. */
class FeedbackBanner private constructor(private val activity: Activity, title: CharSequence, subtitle: CharSequence) {
    private val view = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.rgb(0x26, 0x26, 0x26))
        setPadding(40, 32, 40, 24)
    }
    private val buttons = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
    }
    /**
     * A no-op until show replaces it with the detach function Snackbars returns, so a button
     * tapped earlier only runs its action.
     */
    private var remove: () -> Unit = {}

    init {
        view.addView(TextView(activity).apply { text = title; setTextColor(Color.WHITE); textSize = 16f })
        view.addView(TextView(activity).apply { text = subtitle; setTextColor(Color.rgb(0xcc, 0xcc, 0xcc)) })
        view.addView(buttons)
    }

    /** A button that only closes the banner. */
    fun addDismissAction(textRes: Int) = addAction(textRes) {}

    /** A button that closes the banner and runs [onClick]. */
    fun addAction(textRes: Int, onClick: () -> Unit) {
        buttons.addView(TextView(activity).apply {
            setText(textRes)
            setTextColor(Color.rgb(0x7f, 0xc4, 0xff))
            setPadding(32, 24, 8, 8)
            setOnClickListener {
                // The banner is removed before the action runs.
                remove()
                onClick()
            }
        })
    }

    fun show() {
        // android.R.id.content is the activity's content frame, so the banner sits over the whole
        // layout.
        remove = Snackbars.attachAtBottom(activity.findViewById(android.R.id.content), activity, view)
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity, title: CharSequence, subtitle: CharSequence): FeedbackBanner = FeedbackBanner(activity, title, subtitle)
    }
}
