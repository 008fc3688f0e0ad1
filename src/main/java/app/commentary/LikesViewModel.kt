/*
 * Loads an item's likes on the view model scope each time setCommentItem is called, and publishes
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

/** The people who liked the item, for the likes tab; [errorState] holds a failed load. */
class LikesViewModel(private val repository: CommentaryLoader) : ViewModel() {
    private val _likes = MutableStateFlow<List<Commentary>>(emptyList())
    val likes: Flow<List<Commentary>> = _likes.asStateFlow()

    private val _errorState = MutableStateFlow<CommentLoadState>(CommentLoadState.Empty)
    val errorState: StateFlow<CommentLoadState> = _errorState.asStateFlow()

    fun setCommentItem(commentItem: CommentItem) {
        viewModelScope.launch {
            // Likes are looked up by the item's itemId, while flips use socialId; the loader
            // returns the list and the state together.
            val (likes, state) = repository.loadLikes(commentItem.itemId)
            _likes.value = likes
            // Both flows take their values from the same result; with several calls in flight, the
            // load that finishes last wins.
            _errorState.value = state
        }
    }
}
