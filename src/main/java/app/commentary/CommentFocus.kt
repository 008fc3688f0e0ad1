/*
 * Asks the given FocusRequester to take focus; callable from coroutines.
 */
package app.commentary

import androidx.compose.ui.focus.FocusRequester

suspend fun requestCommentFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
