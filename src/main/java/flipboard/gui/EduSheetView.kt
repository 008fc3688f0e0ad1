/*
 * Builds an education sheet by inflating the edu_sheet layout into this ConstraintLayout with a
 * fixed default style, then exposes its title, description and two action buttons so callers can
 * fill them in.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R

class EduSheetView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, R.style.Flipboard_EDUSheet) {
    val titleTextView by bindView<TextView>(R.id.edu_sheet_title)
    val descriptionTextView by bindView<TextView>(R.id.edu_sheet_description)
    val actionButtonPrimary by bindView<IconButton>(R.id.edu_sheet_action_primary)
    val actionButtonSecondary by bindView<IconButton>(R.id.edu_sheet_action_secondary)

    init {
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
    }
}
