/*
 * Groups the observable toggle state for each action button of an item, plus a service mode that
 * starts at FLIPBOARD.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ActionStates(
    val likeState: ToggleState = ToggleState(),
    val commentState: ToggleState = ToggleState(),
    val flipState: ToggleState = ToggleState(),
    val shareState: ToggleState = ToggleState(),
    val externalRepostState: ToggleState = ToggleState(),
    val mastodonBoostState: ToggleState = ToggleState()
) {
    /**
     * A composable that reads mode recomposes when mode is reassigned.
     */
    var mode by mutableStateOf(ServiceType.FLIPBOARD)
}
