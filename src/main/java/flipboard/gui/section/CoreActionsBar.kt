/*
 * Hosts a Compose action bar inside an ordinary view hierarchy, so item views built from Android
 * views can show it. The colour flag and the listener are snapshot state, so assigning either one
 * recomposes the bar with the new value.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView

/**
 * The row of core action buttons (like, comment, flip, share or repost or boost) under an item, drawn by the
 * [ActionBar] composable from [coreActionStates]. A tap reports its action to [onCoreActionClick].
 */
class CoreActionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractComposeView(context, attrs) {

    /** The buttons' counts, flags and mode; writing them redraws the bar. */
    val coreActionStates = ActionStates()

    /** White icons, for a bar drawn over a dark background. */
    var backgroundAlwaysDark by mutableStateOf(false)

    /**
     * Receives the tapped action and the Boolean that ActionBar reports with it.
     */
    var onCoreActionClick: ((ActionType, Boolean) -> Unit)? by mutableStateOf(null)

    @Composable
    override fun Content() {
        ActionBar(coreActionStates, whiteIcons = backgroundAlwaysDark, onToggle = onCoreActionClick)
    }
}
