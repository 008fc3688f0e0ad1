/*
 * Builds a dialog at the bottom of the screen with a scrollable column of action rows and a hidden
 * spinner below them. Rows are added through addAction or addItem. Every callback collected
 * through addOnDismiss runs whenever the dialog closes, however it closes. show and dismiss skip a
 * finishing activity and an already closed dialog.
 */
package util

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/** A list of actions that comes up from the bottom of the screen; a tap on an action runs it and closes the sheet. */
class ActionSheet(private val activity: Activity) {
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val progress = ProgressBar(activity).apply { visibility = View.GONE }
    /**
     * The dismiss listener reads this list when the dialog closes, so actions added after
     * construction still run.
     */
    private val dismissActions = mutableListOf<() -> Unit>()
    private val dialog = Dialog(activity).apply {
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // These padding values, like those in row(), are in pixels.
            setPadding(0, 16, 0, 16)
            addView(rows)
            addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
        }
        setContentView(ScrollView(activity).apply { addView(column) })
        window?.setGravity(Gravity.BOTTOM)
        // The transparent window background leaves only the column's white showing, without the
        // dialog's default frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setOnDismissListener { dismissActions.forEach { it() } }
    }

    val isShowing: Boolean get() = dialog.isShowing

    /** Shows a spinner under the actions while more of them load. */
    fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** Adds a row of its own making. */
    fun addItem(row: View) {
        rows.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Adds an action: a tap runs [onClick] and closes the sheet. */
    fun addAction(title: CharSequence, onClick: () -> Unit) {
        addItem(row(title).apply {
            setOnClickListener {
                // The action runs before the sheet closes, so the dismiss callbacks run after it.
                onClick()
                dismiss()
            }
        })
    }

    /** A row of text, as the sheet's rows look. */
    fun row(title: CharSequence): TextView = TextView(activity).apply {
        text = title
        textSize = 16f
        setTextColor(Color.BLACK)
        setPadding(48, 36, 48, 36)
    }

    /** Runs [action] when the sheet closes. */
    fun addOnDismiss(action: () -> Unit) {
        dismissActions.add(action)
    }

    fun show() {
        // Showing a dialog for a finishing activity can fail with a bad window token, so the sheet
        // isn't shown then.
        if (!activity.isFinishing) dialog.show()
    }

    fun dismiss() {
        // This lets dismiss be called twice, from a row tap and from the caller, without error.
        if (dialog.isShowing) dialog.dismiss()
    }
}
