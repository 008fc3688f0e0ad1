/*
 * Loads an item's flips on the view model scope each time setCommentItem is called, and publishes
 * the list and the load state as two state flows that start as an empty list and the Empty state.
 */
package app.commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The flips of the item into magazines, for the flips tab; [errorState] holds a failed load. */
class FlipsViewModel(private val repository: CommentaryLoader) : ViewModel() {
    private val _flips = MutableStateFlow<List<Commentary>>(emptyList())
    val flips: Flow<List<Commentary>> = _flips.asStateFlow()

    private val _errorState = MutableStateFlow<CommentLoadState>(CommentLoadState.Empty)
    val errorState: StateFlow<CommentLoadState> = _errorState.asStateFlow()

    fun setCommentItem(commentItem: CommentItem) {
        viewModelScope.launch {
            // Flips are looked up by the item's socialId, while likes use itemId; the loader
            // returns the list and the state together.
            val (flips, state) = repository.loadFlips(commentItem.socialId)
            _flips.value = flips
            // Both flows take their values from the same result; with several calls in flight, the
            // load that finishes last wins.
            _errorState.value = state
        }
    }
}
