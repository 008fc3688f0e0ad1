package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable count and flags for one action button. The defaults are a count of zero, enabled,
 * unselected, visible and active.
 */
class ToggleState {
    var count by mutableStateOf(0)
    var enabled by mutableStateOf(true)
    var selected by mutableStateOf(false)
    var visible by mutableStateOf(true)
    var active by mutableStateOf(true)
}
